/*
 * Schedules, replaces and cancels AlarmManager alarms that all broadcast to
 * AlarmNotificationBroadcastReceiver, and tells them apart only by the PendingIntent request code.
 * Daily walk alarms use their walk time's list index as the code. The end-of-walk alarm uses -1.
 * The additional reminder uses whatever code the caller passes. Scheduling again under an existing
 * code replaces the earlier alarm. Callers use the static methods directly with any Context, and
 * binding returns no interface.
 */
package org.jalmeno.yar.walkydoggy;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Calendar;

public class WalkNotificationService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Method that set daily alarms
     */
    public static void setAlarm(Context context, int intentID, AlarmTime walkingTime, boolean isToday) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        // Clears whatever was scheduled under this request code before the new daily alarm is set.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, intentID, new Intent(context, AlarmNotificationBroadcastReceiver.class), 0);
        alarmManager.cancel(pendingIntent);
        // Example: at 09:30 with an 08:00 walk, today's 08:00 has passed, so the first trigger is
        // tomorrow at 08:00. At 07:00 with isToday false, it is today at 08:00.
        long firstTime = createCalendarWithAlarmTime(walkingTime.getHours(), walkingTime.getMinutes(), isToday).getTimeInMillis();
        // RTC_WAKEUP uses wall-clock time and wakes the device. The alarm then repeats every
        // INTERVAL_DAY from the first trigger.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, firstTime, AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    /**
     * Method that set alarm for end of walk
     */
    public static void setEndWalkAlarm(Context context, long endWalkTimeInMillis) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        // Request code -1 keeps this one-shot alarm apart from the daily alarms, whose codes are
        // list indices 0 and up.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, -1, new Intent(context, AlarmNotificationBroadcastReceiver.class), 0);
        alarmManager.cancel(pendingIntent);
        alarmManager.set(AlarmManager.RTC_WAKEUP, endWalkTimeInMillis, pendingIntent);
    }


    /**
     * Method that cancels alarm with specific id
     */
    public static void cancelAlarm(Context context, int intentID) {
        Intent intent = new Intent(context, AlarmNotificationBroadcastReceiver.class);
        // Built with the same receiver and request code as when scheduled, so the PendingIntent
        // matches and cancel removes that alarm.
        PendingIntent sender = PendingIntent.getBroadcast(context, intentID, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        alarmManager.cancel(sender);
    }

    private static Calendar createCalendarWithAlarmTime(int notificationHour, int notificationMinute, boolean isToday) {
        Calendar walkingTime = Calendar.getInstance();
        walkingTime.set(Calendar.HOUR_OF_DAY, notificationHour);
        walkingTime.set(Calendar.MINUTE, notificationMinute);
        walkingTime.set(Calendar.SECOND, 0);
        walkingTime.set(Calendar.MILLISECOND, 0);
        // isToday true pushes the first trigger a day ahead even when today's time is still to
        // come.
        if (Calendar.getInstance().after(walkingTime) || isToday) {
            walkingTime.add(Calendar.DAY_OF_MONTH, 1);
        }
        return walkingTime;
    }

    public static void initializeAlarms(Context context, ArrayList<AlarmTime> alarmTimes) {
        for (AlarmTime alarmTime : alarmTimes) {
            // indexOf returns the first equal element, so codes follow list positions. An element
            // that appears twice shares the first one's code, and its alarm replaces the earlier
            // one.
            setAlarm(context, alarmTimes.indexOf(alarmTime), alarmTime, false);
        }
    }


    public static void setAdditionalAlarm(Context context, int intentID) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, intentID, new Intent(context, AlarmNotificationBroadcastReceiver.class), 0);
        alarmManager.cancel(pendingIntent);
        // First trigger is two minutes (120000 ms) from now, then roughly every two minutes.
        // Inexact repeating lets the system shift the timing.
        long firstTime = Calendar.getInstance().getTimeInMillis() + 2 * 60 * 1000;
        long interval = 2 * 60 * 1000;
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, firstTime, interval, pendingIntent);
    }
}
