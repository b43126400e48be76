/*
 * Turns accelerometer samples into step events. It averages the three axes into one scaled value,
 * watches for that value to reverse direction, and measures the swing between the latest minimum
 * and maximum. It calls the StepListener with -1 when that swing is above the limit, similar in
 * size to the previous swing, and at least 250 ms after the last swing above the limit. All state
 * lives in the instance fields and is updated under the instance lock, one sample at a time.
 */
package org.jalmeno.md.drivers.steps;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

public class StepDetector implements SensorEventListener
{
    private static int sensorRange = 480;

    /**
     * Minimum swing between extremes for a step; setSensitivity replaces it, and a larger value
     * lets fewer swings through.
     */
    private float   mLimit = 10;
    private float   mLastValue = 0;
    private float   mYOffset;
    private float   mScaleFactor;
    private float   mLastDirection = 0;
    /**
     * Index 0 holds the latest minimum and index 1 the latest maximum.
     */
    private float[] mLastExtremes = new float[2];
    private float   mLastDiff = 0;
    private long    mLastTime = 0;
    /**
     * -1 means no recent match; otherwise it holds the extreme index (0 or 1) of the last counted
     * step.
     */
    private int     mLastMatch = -1;

    private StepListener mStepListener = null;

    public void setSensitivity(float sensitivity) {
        mLimit = sensitivity;
    }

    public StepDetector(StepListener listener) {
        mStepListener = listener;
        // With a range of 480 the offset is 240 and the scale is -4, so an axis reading a maps to
        // 240 - 4a; a reading of 9.8 gives 200.8.
        mYOffset = sensorRange * 0.5f;
        mScaleFactor = - (mYOffset * (1.0f / 60));
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    public void onSensorChanged(SensorEvent event) {
        Sensor sensor = event.sensor;
        synchronized (this) {
            if (sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                float vSum = 0;
                for (int i=0 ; i<3 ; i++) {
                    vSum += mYOffset + event.values[i] * mScaleFactor;
                }

                float v = vSum / 3;
                float direction = (v > mLastValue ? 1 : (v < mLastValue ? -1 : 0));

                if (direction == -mLastDirection) {
                    // Direction changed
                    int extType = (direction > 0 ? 0 : 1); // minimum or maximum?
                    // The value before this sample is the turning point: a minimum when the value
                    // now rises, a maximum when it falls.
                    mLastExtremes[extType] = mLastValue;
                    float diff = Math.abs(mLastExtremes[extType] - mLastExtremes[1 - extType]);

                    if (diff > mLimit) {

                        // With a previous swing of 30, a swing of 25 passes both ratio tests (25 >
                        // 20 and 30 > 8.3), while 15 fails because 15 > 20 is false.
                        boolean isAlmostAsLargeAsPrevious = diff > (mLastDiff*2/3);
                        boolean isPreviousLargeEnough = mLastDiff > (diff/3);
                        // A step is refused when the previous match was at the opposite kind of
                        // extreme.
                        boolean isNotContra = (mLastMatch != 1 - extType);

                        // SensorEvent.timestamp is in nanoseconds, so this gap is 250 ms.
                        boolean isStepTime = event.timestamp - mLastTime >= 250000000;

                        // Taken for every swing above the limit, counted or not, so rejected
                        // swings also push back the next allowed step.
                        mLastTime = event.timestamp;

                        if (isAlmostAsLargeAsPrevious && isPreviousLargeEnough && isNotContra && isStepTime) {
                            if (mStepListener != null) {
                                mStepListener.onStep(-1);
                            }
                            mLastMatch = extType;
                        } else {
                            // Clearing the match lets the next qualifying swing count at either
                            // kind of extreme.
                            mLastMatch = -1;
                        }
                    }
                    // Stored at every reversal, even for swings under the limit, so the next ratio
                    // tests compare against it.
                    mLastDiff = diff;
                }
                mLastDirection = direction;
                mLastValue = v;
            }
        }
    }
}
