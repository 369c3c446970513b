package com.calbelix.ioslocker15.views;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that, once started, shifts its image against the tilt of the phone.
 */
public class ParallaxImageView extends ImageView implements SensorEventListener {
    private static final float SCALE = 1.1f;
    private final SensorManager sensorManager;

    public ParallaxImageView(Context context) {
        this(context, null);
    }

    public ParallaxImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public void start() {
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor != null) {
            // enlarged, so that the shifted image still covers the view
            setScaleX(SCALE);
            setScaleY(SCALE);
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public void stop() {
        sensorManager.unregisterListener(this);
        setTranslationX(0);
        setTranslationY(0);
        setScaleX(1f);
        setScaleY(1f);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // tilt in [-1, 1] on each axis; the image moves at most the enlarged margin
        float tiltX = Math.max(-1f, Math.min(1f, event.values[0] / SensorManager.GRAVITY_EARTH));
        float tiltY = Math.max(-1f, Math.min(1f, event.values[2] / SensorManager.GRAVITY_EARTH));
        setTranslationX(-tiltX * getWidth() * (SCALE - 1) / 2);
        setTranslationY(tiltY * getHeight() * (SCALE - 1) / 2);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
