/*
 * A single method that gives feedback when a touch control is pressed.
 */
package com.zalvevik.gba.platform;

/**
 * Gives feedback for a key press on the touch controls.
 */
public interface InputHandler {

  void vibrate();
}
