/*
 * Shows the preference screen from the preferences XML resource and offers static parsers that
 * turn stored preference strings into values, each with a default for a missing value.
 */
package com.zalvevik.gba.settings;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.zalvevik.gbafree.R;

/**
 * The settings screen over every preference the emulator reads.
 */
@SuppressWarnings("deprecation")
public class EmulatorSettings extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }

    /**
     * Returns the speed multiplier of a fastForwardSpeed value such as "2x"; null gives 2.
     */
    public static float parseFastForwardSpeed(String value) {
        if (value == null) {
            return 2;
        }
        // Drops the last character, the unit suffix; e.g. "2x" gives 2.0 and "1.5x" gives 1.5.
        return Float.parseFloat(value.substring(0, value.length() - 1));
    }

    /**
     * Returns the sample rate in Hz of a soundFrequency value; null gives 22050.
     */
    public static int parseSampleRate(String value) {
        if (value == null) {
            return 22050;
        }
        // A value that is not a number throws NumberFormatException; e.g. "44100" gives 44100.
        return Integer.parseInt(value);
    }

    /**
     * Returns the ActivityInfo orientation of a screenOrientation value; any other value is
     * "sensor".
     */
    public static int parseOrientation(String value) {
        if ("landscape".equals(value)) {
            return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        } else if ("portrait".equals(value)) {
            return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else if ("reverse_landscape".equals(value)) {
            return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        } else if ("reverse_portrait".equals(value)) {
            return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
        }
        // Null and unknown values both end here, which lets the sensor choose the orientation.
        return ActivityInfo.SCREEN_ORIENTATION_SENSOR;
    }
}
