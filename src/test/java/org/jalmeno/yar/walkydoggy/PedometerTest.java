/*
 * Exercises Pedometer and StepService against Robolectric sensors. startedPedometer installs a
 * sensor of the given type and a bindable StepService, then starts a Pedometer whose step listener
 * appends every reported count to counts. The tests feed step-detector events or a synthetic
 * accelerometer swing. They check the step count, the distance and calories derived from it,
 * pausing and resuming, and the service's sensitivity setting.
 */
package org.jalmeno.yar.walkydoggy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Sensor;

import java.util.ArrayList;
import java.util.List;

import org.jalmeno.md.drivers.Pedometer;
import org.jalmeno.md.drivers.steps.StepService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PedometerTest {
    /**
     * Sensor event timestamps are in nanoseconds, so one second is 10^9.
     */
    private static final long SECOND = 1000000000L;

    private final List<Integer> counts = new ArrayList<>();
    private long now;

    private Pedometer startedPedometer(int sensorType) {
        Device.stepService(sensorType);
        Pedometer pedometer = new Pedometer(Robolectric.setupActivity(Activity.class), counts::add);
        pedometer.Start();
        // Runs the queued work so that the service connection made by Start is delivered before
        // the first event is sent.
        Device.idle();
        return pedometer;
    }

    /** Swings every axis between 0 and 5 m/s², one reading every gap nanoseconds. */
    private void swing(int readings, long gap) {
        for (int i = 0; i < readings; i++) {
            now += gap;
            // i % 2 * 5 alternates 0 and 5 on every axis. Each reading is stamped gap nanoseconds
            // after the last on the shared clock now.
            Device.sendSensorEvent(Sensor.TYPE_ACCELEROMETER, now, i % 2 * 5f, i % 2 * 5f, i % 2 * 5f);
        }
    }

    @Test
    public void distanceAndCaloriesFollowTheStepCountInEitherUnit() {
        Pedometer pedometer = startedPedometer(Sensor.TYPE_STEP_DETECTOR);
        for (int i = 0; i < 100; i++) {
            Device.sendSensorEvent(Sensor.TYPE_STEP_DETECTOR, 1f);
        }
        assertEquals(100, pedometer.getSteps());
        assertEquals(Integer.valueOf(100), counts.get(counts.size() - 1));

        // Metric: 60 cm steps and 70 kg by default, the walking factor 0.708.
        assertEquals(0.06, pedometer.getDistance(), 1e-9);
        assertEquals(0.06 * 70 * 0.708, pedometer.getCalories(), 1e-4);

        pedometer.setMetricUnits(false);
        pedometer.setStepLength(30);
        pedometer.setBodyWeight(150);
        // Imperial distance is in miles from inches: 100 steps of 30 inches is 3000 / 63360, about
        // 0.047. Calories scale that by 150 pounds and the factor 0.517.
        assertEquals(100 * 30 / 63360.0, pedometer.getDistance(), 1e-9);
        assertEquals(100 * 30 / 63360.0 * 150 * 0.517, pedometer.getCalories(), 1e-4);

        pedometer.resetCounters();
        assertEquals(0, pedometer.getSteps());
        assertEquals(0.0, pedometer.getDistance(), 0);
    }

    @Test
    public void pauseUnbindsAndResumeBindsAgainWhileCounting() {
        Pedometer pedometer = startedPedometer(Sensor.TYPE_STEP_DETECTOR);

        pedometer.Pause();
        assertEquals(1, shadowOf(Device.app()).getUnboundServiceConnections().size());
        pedometer.Resume();
        Device.idle();
        Device.sendSensorEvent(Sensor.TYPE_STEP_DETECTOR, 1f);
        assertEquals(1, pedometer.getSteps());
    }

    @Test
    public void accelerometerStepsFollowTheSensitivitySetOnTheService() {
        StepService service = Device.stepService(Sensor.TYPE_ACCELEROMETER).get();
        service.registerCallback(counts::add);
        // Swings a few milliseconds apart are jitter, not steps.
        swing(8, SECOND / 200);
        assertEquals(0, (int) counts.get(counts.size() - 1));
        swing(8, SECOND);
        int steps = counts.get(counts.size() - 1);
        assertTrue(steps > 0);

        // Once sensitivity 30 is reloaded, the same one-second swing adds no steps, so the last
        // count stays where it was.
        service.setSensitivity(30);
        service.reloadSettings();
        swing(8, SECOND);
        assertEquals(steps, (int) counts.get(counts.size() - 1));
    }
}
