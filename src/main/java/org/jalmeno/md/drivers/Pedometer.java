/*
 * Drives a step-counting background service from an Activity. Start and Resume start and bind
 * StepService; Pause unbinds while running, and Stop unbinds and stops it. Once bound, the
 * connection registers an internal listener that stores each count, feeds it to a StepHelperCalc
 * behind the speed, calorie and distance getters, and forwards it to the caller's listener. The
 * running flag lives both in a field and in private shared preferences, while isBound tracks
 * whether an unbind is due.
 */
package org.jalmeno.md.drivers;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;

import org.jalmeno.md.drivers.steps.StepHelperCalc;
import org.jalmeno.md.drivers.steps.StepListener;
import org.jalmeno.md.drivers.steps.StepService;

public class Pedometer {
    private static int TYPE_NATIVE = 0;
    private static int TYPE_GOOGLEFIT = 3;

    /**
     * Null until the service connects and again after it disconnects; resetCounters checks it
     * before use.
     */
    private StepService nativeService;

    private Activity parentActivity;
    private StepHelperCalc calc;
    private int sensorType = TYPE_NATIVE;
    private StepListener stepCallback;

    private int steps = 0;


    private boolean isRunning = false;
    private boolean isBound = false;
    private boolean resetOnConnect = false;

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            nativeService = ((StepService.StepBinder) service).getService();
            // A reset asked for before the service was connected is done before the count is
            // reported.
            if (resetOnConnect) {
                nativeService.resetValues();
                resetOnConnect = false;
            }
            nativeService.registerCallback(nativeCallback);
            nativeService.reloadSettings();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            nativeService = null;
        }
    };

    /**
     * The reported value replaces steps rather than adding to it. stepCallback is called without a
     * null check, so the constructor's listener must not be null.
     */
    private StepListener nativeCallback = new StepListener() {
        @Override
        public void onStep(int value) {
            steps = value;
            calc.setSteps(value);
            stepCallback.onStep(value);
        }
    };

    public Pedometer(Activity parent, StepListener cb) {
        parentActivity = parent;

        stepCallback = cb;

        calc = new StepHelperCalc();
    }

    public boolean Start() {
        startStepService();
        bindStepService();

        return true;
    }

    public boolean Stop() {
        unbindStepService();
        stopStepService();

        return true;
    }

    /**
     * Both branches bind, and the service is started first only when the flag says it isn't
     * running; a second bind is skipped by the isBound check.
     */
    public void Resume() {
        if (!isRunning) {
            startStepService();
            bindStepService();
        } else {
            bindStepService();
        }
    }

    /**
     * Only unbinds, leaving the service started, so a later Resume just rebinds to it.
     */
    public void Pause() {
        if (isRunning) {
            unbindStepService();
        }
    }

    public int getSteps() {
        return steps;
    }

    public double getSpeed() {
        return calc.getSpeed();
    }

    public double getCalories() {
        return calc.getCalories();
    }

    public double getDistance() {
        return calc.getDistance();
    }

    public void resetCounters() {
        // The service is reset while connected and running, else once it connects; the local
        // counters are always zeroed.
        if (nativeService != null && isRunning) {
            nativeService.resetValues();
        } else {
            resetOnConnect = true;
        }
        steps = 0;
        calc.setSteps(0);
    }

    public void setMetricUnits(boolean val) {
        calc.setMetric(val);
    }

    public void setBodyWeight(double val) {
        calc.setBodyWeight(val);
    }

    public void setStepLength(double val) {
        calc.setStepLength(val);
    }

    /**
     * The isRunning guard means repeated Start or Resume calls send startService only once until
     * Stop clears the flag.
     */
    private void startStepService() {
            if (!isRunning) {
                setServiceRunning(true);
                parentActivity.startService(new Intent(parentActivity, StepService.class));
            }
    }

    private void bindStepService() {
        if (!isBound) {
            // Takes the bindService result, so a failed bind is never unbound later.
            isBound = parentActivity.bindService(new Intent(parentActivity,
                            StepService.class), mConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_DEBUG_UNBIND);
        }
    }

    private void unbindStepService() {
        if (isBound) {
            parentActivity.unbindService(mConnection);
        }
        isBound = false;
    }

    private void stopStepService() {
        // stopService is sent whenever the service was started, connected or not.
        if (isRunning) {
            parentActivity.stopService(new Intent(parentActivity,
                    StepService.class));
        }
        setServiceRunning(false);
    }

    /**
     * Sets the field at once and saves the same value under running in the pedometer.native
     * preferences file; apply writes to disk asynchronously.
     */
    private void setServiceRunning(boolean val) {
        isRunning = val;
        SharedPreferences state = parentActivity.getSharedPreferences("pedometer.native", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = state.edit();
        editor.putBoolean("running", val);
        editor.apply();
    }

    /**
     * Reads the saved flag, giving false when none has been stored.
     */
    private boolean getServiceRunning() {
        SharedPreferences state = parentActivity.getSharedPreferences("pedometer.native", Activity.MODE_PRIVATE);
        return state.getBoolean("running", false);
    }

}
