/*
 * Passes accelerometer readings to native code, after turning the x and y axes to match the
 * display rotation that TfActivity stores before it registers the listener.
 */
package com.alnetia.tf;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

class TfAccelerometerListener implements SensorEventListener {
    public int     rotation;
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public void onSensorChanged(SensorEvent event) {
        float[] values = event.values;
        // Rotate the x/y axes a quarter turn for each step of display rotation
        int turn = rotation;
        // For example, rotation 1 with x=2 and y=5 becomes x=-5 and y=5→2 after one pass; z is
        // never changed.
        while (turn != 0) {
            float a = values[0];
            float b = values[1];
            values[0] = -b;
            values[1] = a;
            turn--;
        }
        JNILib.accelerometer(values[0], values[1], values[2]);
    }
}
