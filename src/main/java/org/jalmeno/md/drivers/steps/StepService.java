/*
 * Runs as a bound Android service that counts steps and keeps the total in a private preferences
 * file. On creation it restores the saved count, takes a partial wake lock and registers the
 * hardware step detector sensor, falling back to a StepDetector on the accelerometer when that
 * sensor is missing. Every step from either source goes through onStep, which bumps the count,
 * forwards the total to the one registered callback and saves it from time to time. Clients bind
 * through StepBinder to reach the instance, then call registerCallback, resetValues and the
 * sensitivity methods.
 */
package org.jalmeno.md.drivers.steps;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;

public class StepService extends Service implements StepListener
{
    private static final String TAG = StepService.class.getName();

    /**
     * Ten minutes in milliseconds: 10 * 60 * 1000 = 600000.
     */
    private static final int AUTOSAVE_TIME = 10*60*1000;

    private int mSteps;
    private long mLastSaveTime;

    /**
     * mSettings is the default preferences file holding the sensitivity string; mState is the
     * private file holding the count under the key "steps".
     */
    private SharedPreferences mSettings;
    private SharedPreferences mState;
    private SharedPreferences.Editor mStateEditor;

    private StepDetector mStepDetector = null;
    private StepListener stepsCallback;
    private SensorManager mSensorManager;
    private Sensor mSensor;
    private PowerManager.WakeLock wakeLock;

    private final IBinder mBinder = new StepBinder();

    @Override
    public void onCreate(){
        super.onCreate();
        mSettings = PreferenceManager.getDefaultSharedPreferences(this);
        mState = getSharedPreferences("pedometer.native", Context.MODE_PRIVATE);

        mSteps = mState.getInt("steps", 0);
        mLastSaveTime = System.currentTimeMillis();

        acquireWakeLock();
        mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);

        // registerCounter runs first; mStepDetector stays null when the hardware sensor is used,
        // and reloadSettings and onDestroy branch on that.
        if (!registerCounter()) {
            mStepDetector = new StepDetector(this);
            registerDetector();
        }
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        registerReceiver(mReceiver, filter);
        reloadSettings();
    }

    @Override
    public void onStart(Intent intent, int startId){
        super.onStart(intent, startId);
    }

    @Override
    public void onDestroy(){
        unregisterReceiver(mReceiver);
        unregisterDetector();
        wakeLock.release();
        // Saving here keeps the steps counted since the last autosave.
        saveSteps();
        super.onDestroy();
        if (mStepDetector == null) {
            mSensorManager.unregisterListener(stepsSensorListener);
        } else {
            mSensorManager.unregisterListener(mStepDetector);
        }
    }

    private void registerDetector() {
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (mSensor != null) {
            // With no accelerometer nothing is registered and no steps are counted.
            mSensorManager.registerListener(mStepDetector, mSensor, SensorManager.SENSOR_DELAY_FASTEST);
        }
    }

    private void saveSteps() {
        mStateEditor = mState.edit();
        mStateEditor.putInt("steps", mSteps);
        mStateEditor.apply();
    }

    @SuppressLint("InlinedApi")
    private boolean registerCounter() {
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);
        if (mSensor == null) {
            return false;
        }

        // Each event from this sensor counts as one step; its values are not read.
        mSensorManager.registerListener(stepsSensorListener, mSensor, SensorManager.SENSOR_DELAY_NORMAL);

        return true;
    }

    private final SensorEventListener stepsSensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            onStep(-1);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    private void unregisterDetector() {
        mSensorManager.unregisterListener(mStepDetector);
    }

    public void registerCallback(StepListener cb){
        stepsCallback = cb;
        // The new callback receives the current total at once, before any further step.
        stepsCallback.onStep(mSteps);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Called by detector, when step is detected
     * @param val step value
     */
    public void onStep(int val) {
        mSteps++;
        if (stepsCallback != null)
            stepsCallback.onStep(mSteps);
        // The clock is read only when the count ends in 9, and a save happens only if more than
        // 600000 ms passed; so steps 9, 19, 29 and so on are the only points that can trigger a
        // save.
        if (mSteps % 10 == 9) {
            long t = System.currentTimeMillis();
            if (t - mLastSaveTime > AUTOSAVE_TIME) {
                mLastSaveTime = t;
                saveSteps();
            }
        }
    }

    public class StepBinder extends Binder {
        public StepService getService() {
            return StepService.this;
        }
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            // On screen off the accelerometer listener is removed and registered again.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                unregisterDetector();
                registerDetector();
            }
        }
    };

    public void reloadSettings() {
        // Only the accelerometer path uses sensitivity; the stored string, default "10", is parsed
        // as a float.
        if (mStepDetector != null)
            mStepDetector.setSensitivity(Float.valueOf(mSettings.getString("sensitivity", "10")));
    }

    public void resetValues() {
        // The zero is written at once so a restart does not restore the old count.
        mSteps = 0;
        mStateEditor = mState.edit();
        mStateEditor.putInt("steps", mSteps);
        mStateEditor.apply();
    }

    public void setSensitivity(float value) {
        // Writes to the settings file only; the running detector keeps its old limit until
        // reloadSettings is called.
        mStateEditor = mSettings.edit();
        mStateEditor.putString("sensitivity", Float.toString(value));
        mStateEditor.apply();
    }

    private void acquireWakeLock() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        // Held for the life of the service and released in onDestroy, a partial wake lock keeps
        // the CPU running while the screen is off.
        wakeLock.acquire();
    }
}
