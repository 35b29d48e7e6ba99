/*
 * Turns accelerometer and magnetometer readings into a compass heading. Each reading is smoothed
 * into the matching gravity or geomagnetic array, and both arrays then feed a rotation matrix
 * whose orientation yields the azimuth passed to the listener. start registers for both sensors
 * only when the device has both, stop unregisters them, and the listener may be set or replaced at
 * any time.
 */
package in.mpower.getactive.mapp.android.events.bountyhunter;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Device heading from the accelerometer and the magnetic field sensor, in degrees clockwise from
 * magnetic north, reported to the listener on every sensor change.
 */
public class Compass implements SensorEventListener {

    public interface CompassListener {
        void onNewAzimuth(float azimuth);
    }

    /**
     * Low-pass filter weight of the previous reading, to steady the heading.
     */
    private static final float ALPHA = 0.97f;

    private final SensorManager sensorManager;
    private final Sensor accelerometer;
    private final Sensor magnetometer;
    private final float[] gravity = new float[3];
    private final float[] geomagnetic = new float[3];
    private final float[] rotation = new float[9];
    private final float[] orientation = new float[3];
    private CompassListener listener;

    public Compass(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    }

    public void setListener(CompassListener listener) {
        this.listener = listener;
    }

    public void start() {
        if (accelerometer != null && magnetometer != null) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
            sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public void stop() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float[] target = event.sensor.getType() == Sensor.TYPE_ACCELEROMETER ? gravity
                : event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD ? geomagnetic : null;
        if (target == null) return;
        for (int i = 0; i < 3; i++) {
            // Exponential smoothing: each new reading counts 3 percent. Starting from zero, a
            // steady 9.8 first becomes 0.294 and approaches 9.8 only over many events.
            target[i] = ALPHA * target[i] + (1 - ALPHA) * event.values[i];
        }
        // getRotationMatrix returns false when no rotation can be derived, for example while
        // either array is still near zero, and then no heading is sent.
        if (SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic)) {
            SensorManager.getOrientation(rotation, orientation);
            // Orientation gives the azimuth in radians from -pi to pi. Adding 360 degrees and
            // taking the remainder maps it to the range 0 up to 360, so -90 becomes 270.
            float azimuth = ((float) Math.toDegrees(orientation[0]) + 360) % 360;
            if (listener != null) {
                listener.onNewAzimuth(azimuth);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
