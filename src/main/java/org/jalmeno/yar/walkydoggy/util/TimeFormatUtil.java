/*
 * Formats an AlarmTime's hours and minutes in the device's current 12- or 24-hour time style.
 */
package org.jalmeno.yar.walkydoggy.util;

import android.content.Context;

import com.google.inject.Inject;

import java.text.DateFormat;
import java.util.Calendar;

import org.jalmeno.yar.walkydoggy.AlarmTime;

import roboguice.inject.ContextSingleton;

@ContextSingleton
public class TimeFormatUtil {
    @Inject
    private Context context;

    public String formatAlarmTime(AlarmTime time) {
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
        // The date, seconds and milliseconds come from now, but the time format prints only hours
        // and minutes, so hours 19 and minutes 5 print as 19:05 or 7:05 PM.
        Calendar alarmTime = Calendar.getInstance();
        alarmTime.set(Calendar.HOUR_OF_DAY, time.getHours());
        alarmTime.set(Calendar.MINUTE, time.getMinutes());
        return timeFormat.format(alarmTime.getTimeInMillis());
    }
}
