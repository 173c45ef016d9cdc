/*
 * Turns accelerometer and magnetometer readings into a compass heading. Each reading is smoothed
 * into the gravity or geomagnetic array. Once both sensors have reported at least once, every
 * later event from either sensor rebuilds the rotation matrix, takes the orientation's azimuth and
 * sends it to the listener. Call start() to register for both sensors and stop() to unregister.
 * The listener may be set at any time, and while it is null nothing is reported.
 */
package com.solnonia.naviBOAT.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * The phone's compass from its accelerometer and magnetic field sensors. While started it
 * reports the azimuth in degrees (0 = north, clockwise, 0..360) on every reading, and the
 * magnetometer's accuracy (SensorManager.SENSOR_STATUS_*) when it changes.
 */
public class Compass implements SensorEventListener {

    public interface CompassListener {
        void onNewAzimuth(float azimuth);
        void onNewAccuraccy(int accuracy);
    }

    /**
     * Weight of the previous reading in the low-pass filter that steadies the raw sensor values.
     */
    private static final float FILTER = 0.97f;

    /**
     * Both sensors are looked up once in the constructor and reused by every start().
     */
    private final SensorManager sensorManager;
    private final Sensor accelerometer;
    private final Sensor magnetometer;
    /**
     * Filtered state kept between events, so a reading from one sensor is combined with the latest
     * smoothed value of the other.
     */
    private final float[] gravity = new float[3];
    private final float[] geomagnetic = new float[3];
    /**
     * Stays false until the first accelerometer event, so the filter starts from a real reading
     * rather than from zeros.
     */
    private boolean hasGravity;
    private boolean hasGeomagnetic;
    private CompassListener listener;

    public Compass(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    }

    public void setListener(CompassListener listener) {
        this.listener = listener;
    }

    public void start() {
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_GAME);
    }

    public void stop() {
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            smooth(event.values, gravity, hasGravity);
            hasGravity = true;
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            smooth(event.values, geomagnetic, hasGeomagnetic);
            hasGeomagnetic = true;
        }
        // No heading can be computed until both arrays hold real data.
        if (!hasGravity || !hasGeomagnetic) {
            return;
        }
        float[] rotation = new float[9];
        // getRotationMatrix returns false when it cannot build a matrix from the two vectors, for
        // example near free fall, and then that event is skipped.
        if (SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic)) {
            float[] orientation = new float[3];
            SensorManager.getOrientation(rotation, orientation);
            float azimuth = (float) Math.toDegrees(orientation[0]);
            if (listener != null) {
                // getOrientation gives the azimuth in -180..180 degrees after conversion, and
                // adding 360 before the modulo maps it into 0..360, e.g. -90 becomes 270.
                listener.onNewAzimuth((azimuth + 360) % 360);
            }
        }
    }

    private void smooth(float[] input, float[] output, boolean hasPrevious) {
        for (int i = 0; i < 3; i++) {
            // The first reading is copied as it is. Later ones move only 3% towards the input,
            // e.g. previous 0 and input 10 give 0.3.
            output[i] = hasPrevious ? FILTER * output[i] + (1 - FILTER) * input[i] : input[i];
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Only the magnetometer's accuracy is passed on, since it is the one that needs
        // calibration.
        if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD && listener != null) {
            listener.onNewAccuraccy(accuracy);
        }
    }
}
