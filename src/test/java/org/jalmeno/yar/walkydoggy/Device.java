/*
 * Static helpers that let the Robolectric tests act as the device, reaching the test application
 * and its system services through shadows. They add sensors and push readings, register one
 * StepService instance for binding, and look up scheduled alarms and posted notifications. Every
 * helper that delivers something, such as a sensor event or a fired alarm, ends by running the
 * main looper's queued work, so a test can assert right after the call. stepService must run
 * before the code under test binds the service.
 */
package org.jalmeno.yar.walkydoggy;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import java.util.List;

import org.jalmeno.md.drivers.steps.StepService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowSensor;

/** The device's part in the tests: sensors, the step service's binding, alarms and time. */
public final class Device {
    private Device() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SensorManager sensors() {
        return (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
    }

    /** Gives the device a sensor of the type, then creates StepService and lets bindService hand it out. */
    static ServiceController<StepService> stepService(int sensorType) {
        // Creates the service first so that the binder from onBind(null) can be registered. Any
        // later bindService call for StepService's component then connects to this same instance.
        shadowOf(sensors()).addSensor(ShadowSensor.newInstance(sensorType));
        ServiceController<StepService> service = Robolectric.buildService(StepService.class).create();
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), StepService.class), service.get().onBind(null));
        return service;
    }

    static void sendSensorEvent(int sensorType, float... values) {
        // Readings sent through this overload all carry timestamp 0.
        sendSensorEvent(sensorType, 0, values);
    }

    static void sendSensorEvent(int sensorType, long timestamp, float... values) {
        // The sensor type must have been added first, for example by stepService, or the event has
        // no registered sensor to carry.
        Sensor sensor = sensors().getDefaultSensor(sensorType);
        shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setValues(values).setTimestamp(timestamp).build());
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<ScheduledAlarm> alarms() {
        AlarmManager alarmManager = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        return shadowOf(alarmManager).getScheduledAlarms();
    }

    /** The alarm scheduled under the request code, or null. */
    static ScheduledAlarm alarm(int requestCode) {
        for (ScheduledAlarm alarm : alarms()) {
            // Matches on the request code the PendingIntent was created with, which is how the
            // tests tell the app's alarms apart. The first match is returned.
            if (shadowOf(alarm.operation).getRequestCode() == requestCode) {
                return alarm;
            }
        }
        return null;
    }

    /** The notification posted under the id, or null. */
    static Notification notification(int id) {
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(id);
    }

    /** Fires the alarm as AlarmManager would. */
    static void fire(ScheduledAlarm alarm) throws Exception {
        // Sending the PendingIntent does not remove the alarm from the scheduled list, so the same
        // alarm can be fired again.
        alarm.operation.send();
        idle();
    }
}
