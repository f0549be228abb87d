/*
 * Turns events from an external gamepad library into the emulator's button bitmask. The
 * constructor gets the shared controller, binds it to its service and registers this object as
 * listener. Key events set or clear single mask bits, and stick motion re-derives the four
 * direction bits. A reconnect rebuilds the whole state from the keys the controller reports as
 * held. The keyCodes table feeds both the lazily built lookup map and that rebuild.
 */
package com.zalvevik.gba.input;

import android.content.Context;
import android.os.Handler;
import android.util.SparseIntArray;

import com.bda.controller.Controller;
import com.bda.controller.ControllerListener;
import com.bda.controller.KeyEvent;
import com.bda.controller.MotionEvent;
import com.bda.controller.StateEvent;

public class GamepadInput extends BaseInput implements ControllerListener {

    // Pairs of controller key code and button mask.
    private static final int[] keyCodes = {
        android.view.KeyEvent.KEYCODE_DPAD_LEFT, 32,
        android.view.KeyEvent.KEYCODE_DPAD_RIGHT, 16,
        android.view.KeyEvent.KEYCODE_DPAD_UP, 64,
        android.view.KeyEvent.KEYCODE_DPAD_DOWN, 128,
        android.view.KeyEvent.KEYCODE_BUTTON_SELECT, 4,
        android.view.KeyEvent.KEYCODE_BUTTON_START, 8,
        android.view.KeyEvent.KEYCODE_BUTTON_A, 2,
        android.view.KeyEvent.KEYCODE_BUTTON_B, 1,
        android.view.KeyEvent.KEYCODE_BUTTON_X, 8192,
        android.view.KeyEvent.KEYCODE_BUTTON_Y, 4096,
        android.view.KeyEvent.KEYCODE_BUTTON_L1, 512,
        android.view.KeyEvent.KEYCODE_BUTTON_R1, 256,
        android.view.KeyEvent.KEYCODE_BUTTON_L2, 512,
        android.view.KeyEvent.KEYCODE_BUTTON_R2, 256,
    };

    private final Controller controller;
    private SparseIntArray keyToButton;

    public GamepadInput(Context context) {
        controller = Controller.getInstance(context);
        ControllerBinder.bindController(controller, context);
        // Handler() ties callbacks to the constructing thread's Looper, so this object must be
        // built on a thread that has one.
        controller.setListener(this, new Handler());
    }

    @Override
    public void detach() {
        controller.exit();
    }

    @Override
    public void resume() {
        controller.onResume();
    }

    @Override
    public void pause() {
        controller.onPause();
    }

    @Override
    public void onKeyEvent(KeyEvent event) {
        // Keys absent from the table map to 0 and are ignored; L1 and L2 share mask 512, and R1
        // and R2 share 256.
        int mask = getKeyMap().get(event.getKeyCode());
        if (mask == 0) {
            return;
        }

        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                buttonState |= mask;
                inputHandler.onKeysChanged();
                break;
            case KeyEvent.ACTION_UP:
                buttonState &= ~mask;
                inputHandler.onKeysChanged();
                break;
        }
    }

    @Override
    public void onMotionEvent(MotionEvent event) {
        float movementX = event.getAxisValue(MotionEvent.AXIS_X);
        float movementY = event.getAxisValue(MotionEvent.AXIS_Y);
        int buttons = buttonState;

        // Clear all direction keys.
        buttons &= ~0xf0;

        // Each axis has a dead zone of one third: X = -0.5 sets left (0x20), while X = 0.2 leaves
        // both horizontal bits clear. A diagonal sets two bits.
        if (movementX < -0.33333334f) {
            buttons |= 0x20;
        } else if (movementX > 0.33333334f) {
            buttons |= 0x10;
        }

        if (movementY < -0.33333334f) {
            buttons |= 0x40;
        } else if (movementY > 0.33333334f) {
            buttons |= 0x80;
        }

        setKeys(buttons);
    }

    @Override
    public void onStateEvent(StateEvent event) {
        // Only connection changes matter. On disconnect every button is released; on connect the
        // held keys are polled so the state matches the pad.
        if (event.getState() != StateEvent.STATE_CONNECTION) {
            return;
        }

        switch (event.getAction()) {
            case StateEvent.ACTION_DISCONNECTED:
                setKeys(0);
                break;
            case StateEvent.ACTION_CONNECTED:
                updateHeldButtons();
                break;
        }
    }

    private void updateHeldButtons() {
        int buttons = 0;
        for (int i = 0; i < keyCodes.length; i += 2) {
            // Every table entry whose key the controller reports as down has its button set in
            // the state sent to setKeys.
            if (controller.getKeyCode(keyCodes[i]) == KeyEvent.ACTION_DOWN) {
                buttons |= keyCodes[i + 1];
            }
        }

        setKeys(buttons);
    }

    private SparseIntArray getKeyMap() {
        if (keyToButton == null) {
            // Built on first use and kept; the table's key codes are distinct, so each put adds a
            // new entry.
            keyToButton = new SparseIntArray(32);
            for (int i = 0; i < keyCodes.length; i += 2) {
                keyToButton.put(keyCodes[i], keyCodes[i + 1]);
            }
        }

        return keyToButton;
    }

}
