/*
 * Stand-in for the MOGA controller SDK (a device), written from its callers in
 * com.zalvevik.gba.input (GamepadInput, ControllerBinder). It binds to no service.
 */
package com.bda.controller;

public interface ControllerListener {

    void onKeyEvent(KeyEvent event);

    void onMotionEvent(MotionEvent event);

    void onStateEvent(StateEvent event);
}
