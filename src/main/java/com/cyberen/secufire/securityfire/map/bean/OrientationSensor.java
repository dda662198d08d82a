/*
 * Reports the device's azimuth to one listener through the platform sensor service. start
 * registers this object for the orientation sensor at UI rate, and does nothing on a device
 * without one. stop unregisters it from every sensor. onSensorChanged forwards each reading while
 * a listener is set, so start must come first and stop should follow when the screen goes away.
 */
package com.cyberen.secufire.securityfire.map.bean;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * 方向传感器：把设备朝向（顺时针0-360度，0为正北）交给监听器。
 */
public class OrientationSensor implements SensorEventListener {
    private final SensorManager sensorManager;
    private OrientationSensorListener orientationListener;

    public OrientationSensor(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Can be set before or after start. Readings that arrive while no listener is set are dropped.
     */
    public void setOrientationListener(OrientationSensorListener orientationListener) {
        this.orientationListener = orientationListener;
    }

    public void start() {
        // Without this sensor no registration happens at all. The emergency test adds one to the
        // shadow sensor manager so registration can be observed.
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    public void stop() {
        // Removes every registration of this object, so it is also fine to call when start
        // registered nothing.
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // values[0] is the azimuth: degrees clockwise from north, 0 to 360.
        if (orientationListener != null) {
            orientationListener.getOrientation(event.values[0]);
        }
    }

    /**
     * Accuracy changes are ignored.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public interface OrientationSensorListener {
        void getOrientation(float orientation);
    }
}
