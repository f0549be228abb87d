/*
 * Lets the user pick, for each emulator button mask, the Android key that presses it, and keeps
 * those choices per profile in a properties file named after the profile. onCreate reads the
 * profile name from the intent, loads its codes and fills every summary. A tap on a mapping opens
 * a dialog; the key pressed there, or Clear, goes through setKeyCode, which updates the array,
 * rewrites the whole file, refreshes that one summary and raises keyMappingChanged. loadKeyCodes
 * and getProfileFile are static, so other code can read a profile without this screen.
 */
package com.zalvevik.gba.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;

import com.zalvevik.gba.AppDirs;
import com.zalvevik.gbafree.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * The key mapping screen of one key profile. The profile's file holds, for each button mask in
 * hex, the key code that presses it (0 = none).
 */
@SuppressWarnings("deprecation")
public class KeyMappingSettings extends PreferenceActivity {

    /**
     * Set whenever a mapping or the active profile changes; KeyInput then reloads its key map.
     */
    public static boolean keyMappingChanged;

    /**
     * The masks that keys can press: GBA keys, turbo A/B/L/R, quick load, quick save, fast
     * forward, screenshot and menu.
     */
    public static int[] buttonMasks = {
            0x1, 0x2, 0x4, 0x8, 0x10, 0x20, 0x40, 0x80, 0x100, 0x200,
            0x1000, 0x2000, 0x4000, 0x8000,
            0x10000, 0x20000, 0x40000, 0x80000, 0x100000};

    /**
     * The key codes of a profile without a file, in the order of buttonMasks.
     */
    private static final int[] defaultKeyCodes = {
            KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B,
            KeyEvent.KEYCODE_BUTTON_SELECT, KeyEvent.KEYCODE_BUTTON_START,
            KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_LEFT,
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN,
            KeyEvent.KEYCODE_BUTTON_R1, KeyEvent.KEYCODE_BUTTON_L1,
            0, 0, 0, 0,
            0, 0, 0, 0, KeyEvent.KEYCODE_MENU};

    /**
     * Set from the profile-name extra; it names the file every save goes to.
     */
    private String profile;
    /**
     * Parallel to buttonMasks: keyCodes[i] is the key for buttonMasks[i], or 0 for none, and it
     * changes only through setKeyCode.
     */
    private int[] keyCodes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // KeyProfilesActivity.onProfileEdit puts this extra, and the same name selects the file in
        // loadKeyCodes and saveKeyCodes.
        profile = getIntent().getStringExtra("profile-name");
        setTitle(profile);
        addPreferencesFromResource(R.xml.key_mapping);

        // keyCodes must be loaded before the summaries are drawn, because updateSummary reads it.
        keyCodes = loadKeyCodes(profile);
        for (int i = 0; i < buttonMasks.length; i++) {
            updateSummary(i);
        }
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen screen, Preference preference) {
        for (int i = 0; i < buttonMasks.length; i++) {
            // Mapping preferences are keyed by the mask in lowercase hex with no prefix, the same
            // strings used as property keys; 0x40 gives "40".
            if (Integer.toHexString(buttonMasks[i]).equals(preference.getKey())) {
                showKeyDialog(i, preference.getTitle());
                return true;
            }
        }
        // Taps on any preference whose key is not a mask fall through to the default handling.
        return super.onPreferenceTreeClick(screen, preference);
    }

    /**
     * Waits for the next key press and maps it to the button at index. Back cancels.
     */
    private void showKeyDialog(final int index, CharSequence title) {
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(title)
                .setMessage(R.string.key_mapping_prompt)
                .setNeutralButton(R.string.key_mapping_clear, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setKeyCode(index, 0);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null).create();
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back is left to the dialog's own handling, which cancels it, so Back itself can
                // never be mapped.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return false;
                }
                // Only the down event maps the key. The matching up event and any repeats are
                // still consumed by returning true, so they never reach the dialog's default
                // handling.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    setKeyCode(index, keyCode);
                    dialog.dismiss();
                }
                return true;
            }
        });
        dialog.show();
    }

    /**
     * Every change rewrites the whole file. For example, Clear on the A row stores "1=0", which
     * later loads as 0 rather than the default KEYCODE_BUTTON_A.
     */
    private void setKeyCode(int index, int keyCode) {
        keyCodes[index] = keyCode;
        saveKeyCodes(profile, keyCodes);
        updateSummary(index);
        keyMappingChanged = true;
    }

    private void updateSummary(int index) {
        Preference preference = findPreference(Integer.toHexString(buttonMasks[index]));
        // A code of 0 shows no summary; any other code shows its KeyEvent name, so 19 shows
        // KEYCODE_DPAD_UP.
        preference.setSummary(keyCodes[index] == 0 ? null : KeyEvent.keyCodeToString(keyCodes[index]));
    }

    static File getProfileFile(String profile) {
        // Uri.encode escapes the name, so a profile called My Pad is stored as
        // My%20Pad.properties, and a slash becomes %2F, which keeps the file directly inside the
        // keymap directory.
        return new File(AppDirs.getKeymapDir(), Uri.encode(profile) + ".properties");
    }

    /**
     * Returns the key code of each entry of buttonMasks for a profile, or the defaults when the
     * profile has no file.
     */
    public static int[] loadKeyCodes(String profile) {
        // Cloned so that filling in values never alters the shared defaults.
        int[] codes = defaultKeyCodes.clone();
        Properties properties = new Properties();

        // A missing file is the normal case for a profile never edited and is ignored. Other read
        // errors are only printed, and the loop below then works from whatever the properties
        // hold.
        try {
            FileInputStream input = new FileInputStream(getProfileFile(profile));
            try {
                properties.load(input);
            } finally {
                input.close();
            }
        } catch (FileNotFoundException ignored) {
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Keys absent from the file keep their default, so a file with only a few masks, like the
        // three-entry test profile, still keeps the menu key. A value that is not a decimal int
        // makes parseInt throw out of this method.
        for (int i = 0; i < buttonMasks.length; i++) {
            String value = properties.getProperty(Integer.toHexString(buttonMasks[i]));
            if (value != null) {
                codes[i] = Integer.parseInt(value);
            }
        }
        return codes;
    }

    private static void saveKeyCodes(String profile, int[] codes) {
        Properties properties = new Properties();
        // Every mask is written, zeros included, so a saved file overrides all defaults on the
        // next load.
        for (int i = 0; i < buttonMasks.length; i++) {
            properties.setProperty(Integer.toHexString(buttonMasks[i]), Integer.toString(codes[i]));
        }

        // Write errors are only printed; the in-memory code and its summary still change.
        try {
            FileOutputStream output = new FileOutputStream(getProfileFile(profile));
            try {
                properties.store(output, null);
            } finally {
                output.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
