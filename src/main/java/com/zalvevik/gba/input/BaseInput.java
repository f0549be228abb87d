/*
 * Holds the key bitmask that an input source reports. Subclasses call setKeys, which stores the
 * mask and tells the listener, and the listener's owner reads the mask back through poll. A
 * listener must be set before setKeys runs, and not detached since, because setKeys calls through
 * inputHandler.
 */
package com.zalvevik.gba.input;

import android.content.SharedPreferences;

/**
 * Base class of the input sources that feed the emulated controller keys.
 */
public abstract class BaseInput {

    /**
     * Told whenever an input source changed its keys.
     */
    public interface InputListener {
        void onKeysChanged();
    }

    /**
     * Passes key changes of an input source on to its listener.
     */
    static final class KeyChangeHandler {
        private final InputListener listener;

        KeyChangeHandler(InputListener listener) {
            this.listener = listener;
        }

        void onKeysChanged() {
            listener.onKeysChanged();
        }
    }

    /**
     * Bitmask of the held keys; poll returns it as is.
     */
    protected int buttonState;

    /**
     * Null until a listener is set and again after detach.
     */
    KeyChangeHandler inputHandler;

    public final void setListener(InputListener listener) {
        // Each call replaces the previous handler, so only the last listener is told.
        inputHandler = new KeyChangeHandler(listener);
    }

    /**
     * Returns the keys this source holds down.
     */
    public final int poll() {
        return buttonState;
    }

    public void detach() {
        inputHandler = null;
    }

    public void pause() {}

    public void resume() {}

    public void loadPreferences(SharedPreferences prefs) {}

    protected void setKeys(int buttonState) {
        this.buttonState = buttonState;
        inputHandler.onKeysChanged();
    }

}
