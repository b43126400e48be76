/*
 * Follows whole walks through MainActivity, StepService, Preferences, alarms and notifications. It
 * covers starting, counting and stopping a walk, resuming it when the screen comes back, the
 * walk-time alarm firing with the app hidden or showing, skipping, and the end-of-walk alarm.
 * Tests install a bindable StepService with Device.stepService before the screen starts a walk,
 * then use the screen's buttons. Alarms are fired by request code: 0 and 1 are the two daily walk
 * times, -1 is the end of the current walk, and 3 is the repeating reminder. Notification 1 is the
 * walk-time notice and 2 is the end-of-walk one.
 */
package org.jalmeno.yar.walkydoggy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.hardware.Sensor;
import android.net.Uri;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.Calendar;

import org.jalmeno.md.drivers.steps.StepService;
import org.jalmeno.yar.walkydoggy.ui.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class WalkTest {
    /**
     * One minute in milliseconds, the unit of stored start times and alarm trigger times.
     */
    private static final long MINUTE = 60 * 1000;

    private final Preferences preferences = new Preferences(Device.app());

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        Device.idle();
    }

    private static MainActivity open(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test
    public void startCountStopAWalk() {
        Device.stepService(Sensor.TYPE_STEP_DETECTOR);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        // Starting a walk is expected to start and bind StepService, store the start time,
        // schedule end alarm -1 and count one walk.
        click(activity, R.id.start_button);

        assertEquals(StepService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertEquals(1, shadowOf(Device.app()).getBoundServiceConnections().size());
        long start = preferences.getStartWalkingTime();
        assertTrue(start > 0);
        // The end alarm is due the walk duration after the stored start, 30 minutes by default.
        assertEquals(start + 30 * MINUTE, Device.alarm(-1).triggerAtTime);
        assertEquals(1, preferences.getWalksAmount());
        assertTrue(shown(activity, R.id.horizontalProgressBar) && shown(activity, R.id.stop_button));
        // The progress bar counts seconds, so 30 minutes is 1800.
        assertEquals(1800, ((ProgressBar) activity.findViewById(R.id.horizontalProgressBar)).getMax());
        assertEquals("Time left: 30 min", text(activity, R.id.walk_time));
        assertEquals("Steps: 0", text(activity, R.id.steps_count));

        for (int i = 0; i < 3; i++) {
            Device.sendSensorEvent(Sensor.TYPE_STEP_DETECTOR, 1f);
        }
        assertEquals("Steps: 3", text(activity, R.id.steps_count));

        // Five and a half minutes have gone by on the device.
        preferences.saveStartWalkingTime(start - 5 * MINUTE - 30 * 1000);
        click(activity, R.id.stop_button);
        // A step the service reports while it shuts down is not added to the totals again.
        Device.sendSensorEvent(Sensor.TYPE_STEP_DETECTOR, 1f);

        assertEquals(StepService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        // One walk with 3 steps averages 3. The 5.5 minutes that passed are credited as 5, so the
        // half minute is dropped.
        assertEquals(3, preferences.getAverageCountedSteps());
        assertEquals(5, preferences.getAverageWalkDuration());
        assertEquals(0, preferences.getStartWalkingTime());
        // Stopping cancels the end alarm and resets the start time to 0, and the screen goes back
        // to showing the next walk.
        assertNull(Device.alarm(-1));
        assertTrue(text(activity, R.id.walk_time).startsWith("Next walk: "));
        assertTrue(shown(activity, R.id.start_button));
    }

    @Test
    public void aWalkAfterTheAppWasOpenedAgainCountsFromZero() {
        ServiceController<StepService> first = Device.stepService(Sensor.TYPE_STEP_DETECTOR);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        click(activity, R.id.start_button);
        for (int i = 0; i < 3; i++) {
            Device.sendSensorEvent(Sensor.TYPE_STEP_DETECTOR, 1f);
        }
        click(activity, R.id.stop_button);
        // Destroying the first service and creating a new one stands for the app being opened
        // again. The new walk must start at 0 steps rather than carry over the earlier 3.
        first.destroy();

        Device.stepService(Sensor.TYPE_STEP_DETECTOR);
        activity = Robolectric.setupActivity(MainActivity.class);
        click(activity, R.id.start_button);

        assertEquals("Steps: 0", text(activity, R.id.steps_count));
        Device.sendSensorEvent(Sensor.TYPE_STEP_DETECTOR, 1f);
        assertEquals("Steps: 1", text(activity, R.id.steps_count));
    }

    @Test
    public void walkScreenShownAgainResumesTheWalk() {
        Device.stepService(Sensor.TYPE_STEP_DETECTOR);
        // A start ten minutes in the past makes the new screen pick up a walk that is already
        // under way.
        preferences.saveStartWalkingTime(Calendar.getInstance().getTimeInMillis() - 10 * MINUTE);

        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Device.idle();

        assertEquals("Time left: 20 min", text(activity, R.id.walk_time));
        int secondsGone = ((ProgressBar) activity.findViewById(R.id.horizontalProgressBar)).getProgress();
        // Progress is the seconds since the start: at least 600, with up to a minute of slack for
        // the time the test itself takes.
        assertTrue(secondsGone >= 600 && secondsGone < 660);
        Device.sendSensorEvent(Sensor.TYPE_STEP_DETECTOR, 1f);
        assertEquals("Steps: 1", text(activity, R.id.steps_count));
    }

    @Test
    public void walkTimeAlarmInTheBackgroundNotifiesAndRemindsThenSkipMovesOn() throws Exception {
        // The screen is built, then paused and stopped, so the app is in the background when the
        // alarm fires.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop();

        Device.fire(Device.alarm(0));

        Notification notification = Device.notification(1);
        assertEquals(Uri.parse("android.resource://org.jalmeno.yar.walkydoggy/" + R.raw.barking_1), notification.sound);
        assertEquals(7, notification.vibrate.length);
        ScheduledAlarm reminder = Device.alarm(3);
        // The reminder repeats every two minutes and must be gone once ten minutes of looper time
        // have passed.
        assertEquals(2 * MINUTE, reminder.interval);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        assertNull(Device.alarm(3));

        // The next alarm sets no reminder until a walk or skip asks for one again; then the user
        // taps the notification and skips the walk.
        Device.fire(Device.alarm(0));
        assertNull(Device.alarm(3));
        preferences.setStartAdditionalAlarm(true);
        Device.fire(Device.alarm(0));
        assertNotNull(Device.alarm(3));
        // Opens the screen with the intent the notification would launch, as a tap on it does.
        MainActivity activity = open(shadowOf(Device.notification(1).contentIntent).getSavedIntent());
        assertEquals("Walk time!", text(activity, R.id.walk_time));
        assertTrue(shown(activity, R.id.skip_button));

        click(activity, R.id.skip_button);

        // Skipping counts one skipped walk, cancels the reminder and offers to start a walk at
        // once.
        assertEquals(1, preferences.getSkippedWalksAmount());
        assertNull(Device.alarm(3));
        assertTrue(text(activity, R.id.walk_time).startsWith("Next walk: "));
        assertEquals("Start walk now", text(activity, R.id.start_button));

        // Walking now takes the place of the closest walk, whose alarm moves to the next day.
        Device.stepService(Sensor.TYPE_STEP_DETECTOR);
        AlarmTime closest = preferences.findClosestWalkTime();
        // A time's position in the sorted list is the request code of its alarm.
        int index = preferences.getWalkingTimes().indexOf(closest);
        long planned = Device.alarm(index).triggerAtTime;
        click(activity, R.id.start_button);
        assertEquals(planned + 24 * 60 * MINUTE, Device.alarm(index).triggerAtTime);
    }

    @Test
    public void walkTimeAlarmWithTheAppShowingOpensTheWalkPrompt() throws Exception {
        Robolectric.setupActivity(MainActivity.class);

        // With the screen in front, firing the evening alarm starts MainActivity with START_WALK
        // set instead of posting notification 1.
        Device.fire(Device.alarm(1));

        Intent started = shadowOf(Device.app()).getNextStartedActivity();
        assertTrue(started.getBooleanExtra(MainActivity.START_WALK, false));
        MainActivity activity = open(started);
        assertEquals("Walk time!", text(activity, R.id.walk_time));
        assertEquals("Start walk", text(activity, R.id.start_button));
        assertTrue(shown(activity, R.id.skip_button));
        assertNull(Device.notification(1));
    }

    @Test
    public void endOfWalkAlarmNotifiesAndCreditsThePlannedDuration() throws Exception {
        Device.stepService(Sensor.TYPE_STEP_DETECTOR);
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop();
        Device.fire(Device.alarm(0));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        click(controller.get(), R.id.start_button);
        // The walk goes on with the screen in the background when the end alarm fires.
        controller.pause().stop();
        Notification walkTimeNotification = Device.notification(1);

        Device.fire(Device.alarm(-1));

        // The end alarm posts no walk-time notification, and the one still shown keeps opening
        // the walk prompt.
        assertSame(walkTimeNotification, Device.notification(1));
        Intent walkTime = shadowOf(Device.notification(1).contentIntent).getSavedIntent();
        assertTrue(walkTime.hasExtra(MainActivity.START_WALK) && !walkTime.hasExtra(MainActivity.END_WALK));
        MainActivity activity = open(shadowOf(Device.notification(2).contentIntent).getSavedIntent());
        // One walk credited with 30 minutes averages 30: the planned duration counts, although
        // almost no time passed.
        assertEquals(30, preferences.getAverageWalkDuration());
        assertEquals("The walk is over", text(activity, R.id.walk_time));
        // After the walk's time is over, the screen keeps the stop button, relabelled.
        assertEquals("Stop counting steps", text(activity, R.id.stop_button));
        assertTrue(shown(activity, R.id.stop_button));
    }
}
