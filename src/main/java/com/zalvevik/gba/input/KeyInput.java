/*
 * Maps hardware key events from a view to emulator buttons through a key map built from the active
 * key profile. The static keyMappingChanged flag gates rebuilding: the constructor sets it so the
 * first loadPreferences builds the map, and loadPreferences clears it after each rebuild.
 */
package com.zalvevik.gba.input;

import android.content.SharedPreferences;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.View;

import com.zalvevik.gba.platform.PlatformCompat;
import com.zalvevik.gba.settings.KeyMappingSettings;
import com.zalvevik.gba.settings.KeyProfilesActivity;

/**
 * Reads key input from an attached View.
 */
public final class KeyInput extends BaseInput implements View.OnKeyListener {

    private final View view;
    private SparseIntArray keyMap = new SparseIntArray(32);

    public KeyInput(View view) {
        this.view = view;
        this.view.setOnKeyListener(this);
        KeyMappingSettings.keyMappingChanged = true;
    }

    public boolean isMenuActive() {
        // Returns on the first entry carrying the menu mask; a hardware MENU key counts only when
        // the device has that key.
        for (int i = keyMap.size() - 1; i >= 0; i--) {
            // 0x100000 is the menu button mask.
            if ((keyMap.valueAt(i) & 0x100000) != 0) {
                return keyMap.keyAt(i) != KeyEvent.KEYCODE_MENU || PlatformCompat.hasMenuKey(view.getContext());
            }
        }

        return false;
    }

    @Override
    public void detach() {
        super.detach();
        view.setOnKeyListener(null);
    }

    @Override
    public void loadPreferences(SharedPreferences prefs) {
        if (KeyMappingSettings.keyMappingChanged) {
            buildKeyMap(prefs);
            KeyMappingSettings.keyMappingChanged = false;
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Unmapped keys give 0. Of those only MENU is consumed; other keys return false and reach
        // default handling.
        int mask = keyMap.get(keyCode);
        if (mask == 0) {
            // Special handling for Android menu key.
            return keyCode == KeyEvent.KEYCODE_MENU;
        }

        // Auto-repeat events are consumed without changing state, so a held key sets its bit once.
        if (event.getRepeatCount() == 0) {
            switch (event.getAction()) {
                case KeyEvent.ACTION_DOWN:
                    buttonState = buttonState | mask;
                    inputHandler.onKeysChanged();
                    break;
                case KeyEvent.ACTION_UP:
                    buttonState = buttonState & ~mask;
                    inputHandler.onKeysChanged();
                    break;
            }
        }

        return true;
    }

    private void buildKeyMap(SharedPreferences prefs) {
        int[] keys = KeyMappingSettings.loadKeyCodes(KeyProfilesActivity.getActiveProfile(prefs));
        int[] buttons = KeyMappingSettings.buttonMasks;

        keyMap.clear();
        for (int i = 0; i < buttons.length; i++) {
            // A zero key code means the button is unassigned, and keys must be at least as long as
            // buttonMasks. A key bound to several buttons gets their masks ORed: masks 1 and 2 on
            // the same key store 3.
            if (keys[i] != 0) {
                keyMap.put(keys[i], buttons[i] | keyMap.get(keys[i]));
            }
        }
    }

}
