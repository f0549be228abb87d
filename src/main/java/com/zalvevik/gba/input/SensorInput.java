/*
 * Emulates tilt control from the orientation sensor. While resumed, each reading is rotated into
 * screen axes by the display rotation and compared with a threshold from sensitivityLevels. The
 * result is a full button mask that replaces the state through setKeys. loadPreferences chooses
 * the mask set and threshold and must run before readings arrive, since orientationMasks starts
 * null.
 */
package com.zalvevik.gba.input;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

/**
 * Reads the device sensors to emulate controller motion.
 */
public final class SensorInput extends BaseInput {

    /**
     * Tilt thresholds in the sensor's angle units, indexed by the sensitivity preference. A higher
     * index needs less tilt, from 30 at level 0 down to 1 at level 9.
     */
    private static final float[] sensitivityLevels = {
        30, 20, 15, 10, 8, 6, 5, 3, 2, 1};

    /**
     * Each array holds masks for left, right, up and down, indexed 0 to 3. In the left_right and
     * shoulder variants the zero entries mean tilting on that axis presses nothing.
     */
    private static final int[] dpadMasks = {
        32, 16, 64, 128};
    private static final int[] leftRightMasks = {
        32, 16, 0, 0};
    private static final int[] shoulderMasks = {
        512, 256, 0, 0};

    private final SensorManager sensorManager;
    private final Display display;

    private float sensitivity = sensitivityLevels[7];
    private int[] orientationMasks;
    private final SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (inputHandler == null) {
                return;
            }

            float x;
            float y;
            // Swaps and negates pitch (values[1]) and roll (values[2]) so that x and y follow the
            // current screen rotation.
            switch (display.getOrientation()) {
                case Surface.ROTATION_90:
                    x = -event.values[1];
                    y = -event.values[2];
                    break;
                case Surface.ROTATION_180:
                    x = event.values[2];
                    y = -event.values[1];
                    break;
                case Surface.ROTATION_270:
                    x = event.values[1];
                    y = event.values[2];
                    break;
                case Surface.ROTATION_0:
                default:
                    x = -event.values[2];
                    y = event.values[1];
                    break;
            }

            int mask = 0;
            // At rotation 0 with threshold 6, roll 10 gives x = -10, so masks[0] is pressed (left
            // in the d-pad set, 512 in the shoulder set). A reading within ±6 presses nothing on
            // that axis.
            if (x < -sensitivity) {
                mask |= orientationMasks[0];
            } else if (x > sensitivity) {
                mask |= orientationMasks[1];
            }

            // The order is swapped from x: negative y maps to index 3 (down) and positive y to
            // index 2 (up).
            if (y < -sensitivity) {
                mask |= orientationMasks[3];
            } else if (y > sensitivity) {
                mask |= orientationMasks[2];
            }

            setKeys(mask);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {}
    };

    public SensorInput(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }

    @Override
    public void loadPreferences(SharedPreferences prefs) {
        orientationMasks = masksFor(prefs.getString("useSensor", null));

        // Default level 5 gives threshold 6. Out-of-range values are clamped, so 12 becomes level
        // 9 (threshold 1).
        int sensitivityLevel = prefs.getInt("sensorSensitivity", 5);
        if (sensitivityLevel < 0) {
            sensitivityLevel = 0;
        } else if (sensitivityLevel >= sensitivityLevels.length) {
            sensitivityLevel = sensitivityLevels.length - 1;
        }
        sensitivity = sensitivityLevels[sensitivityLevel];

    }

    @Override
    public void resume() {
        Sensor orientationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        sensorManager.registerListener(sensorListener, orientationSensor, SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    public void pause() {
        sensorManager.unregisterListener(sensorListener);
    }

    private static int[] masksFor(String maskOption) {
        if ("left_right".equals(maskOption)) {
            return leftRightMasks;
        } else if ("tl_tr".equals(maskOption)) {
            return shoulderMasks;
        } else {
            // any other value, including null
            return dpadMasks;
        }
    }

}
