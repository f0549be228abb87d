package com.zalvevik.gba.input;

import android.annotation.SuppressLint;
import android.view.KeyEvent;

import com.zalvevik.gba.platform.PlatformCompat;

/**
 * Maps key events sent by iCade-style keyboard controllers to gamepad key events.
 */
public final class KeyEventMapper {

    // Indexed by key code starting at KEYCODE_A; the high byte holds the action,
    // the low bits the key code. Zero leaves the event unchanged.
    @SuppressLint("InlinedApi")
    private static final int[] keyCodeMap = {21, 0, 16777238, 22, 16777235, 16777324, 16777312, 102, 99, 103, 100,
            97, 16777315, 16777319, 96, 16777316, 16777237, 16777318, 0, 16777325, 108, 16777313, 19, 20, 109,
            16777236};

    private KeyEventMapper() {
    }

    public static KeyEventMapper create() {
        if (hasRemapper()) {
            return new KeyEventMapper();
        } else {
            return null;
        }
    }

    public static KeyEvent remapIfNeeded(KeyEvent event) {
        if (hasRemapper()) {
            return remap(event);
        }

        return event;
    }

    public KeyEvent translate(KeyEvent event) {
        return remap(event);
    }

    private static boolean hasRemapper() {
        for (String device : PlatformCompat.getBluetoothDeviceNames()) {
            if (isRemapperDevice(device)) {
                return true;
            }
        }

        return false;
    }

    private static KeyEvent remap(KeyEvent event) {
        int keyCode = event.getKeyCode();

        if (keyCode < KeyEvent.KEYCODE_A || keyCode > KeyEvent.KEYCODE_Z) {
            // Skip key codes we aren't mapping
            return event;
        }

        int mapping = keyCodeMap[keyCode - KeyEvent.KEYCODE_A];
        if (mapping == 0) {
            // Allow default key code
            return event;
        }

        // Mapped key-down events are swallowed and return null; only the key-up produces the
        // replacement event, with the action taken from the table.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Ignore the initial event, change the key and send it back.
            return null;
        }

        return new KeyEvent(mapping >> 24, mapping & 0xFFFFFF);
    }

    private static boolean isRemapperDevice(String deviceName) {
        // Device names are matched with a space on each side, so the word must be surrounded by
        // other text.
        return deviceName.contains(" 8-bitty ") || deviceName.contains(" iCade ");
    }

}
