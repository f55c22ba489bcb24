/*
 * Keeps the latest compass heading and accuracy in static fields that a single rotation-vector
 * listener updates. start registers the listener and records whether the sensor exists, and stop
 * unregisters it. Readers poll the getters. ready becomes true on the first event and nothing here
 * resets it, so the last heading can still be read after stop.
 */
package app.noor.islamic;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/** حالة البوصلة من حسّاس متجه الدوران؛ تبدأ في onResume وتتوقف في onPause. */
public class CompassManager {
    private static SensorManager sm;
    private static boolean has, ready;
    private static float heading;
    private static int accuracy;

    private static final SensorEventListener LISTENER = new SensorEventListener() {
        @Override public void onSensorChanged(SensorEvent e) {
            // Builds a rotation matrix from the vector, then takes the azimuth from o[0] in
            // radians, in the range -π to π.
            float[] r = new float[9], o = new float[3];
            SensorManager.getRotationMatrixFromVector(r, e.values);
            SensorManager.getOrientation(r, o);
            // السمت من الشمال بالدرجات 0-360
            heading = (float) ((Math.toDegrees(o[0]) + 360) % 360);
            accuracy = e.accuracy;
            ready = true;
        }
        @Override public void onAccuracyChanged(Sensor s, int a) { accuracy = a; }
    };

    static void start(Context c) {
        sm = (SensorManager) c.getSystemService(Context.SENSOR_SERVICE);
        Sensor s = sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        has = s != null;
        // has is recomputed on every start, so a sensor that appears or disappears shows up on the
        // next resume.
        if (has) sm.registerListener(LISTENER, s, SensorManager.SENSOR_DELAY_UI);
    }

    static void stop() { if (sm != null) sm.unregisterListener(LISTENER); }

    static boolean hasCompassSensor() { return has; }
    static boolean isDataReady() { return ready; }
    static float getHeading() { return heading; }
    static int getAccuracy() { return accuracy; }
}
