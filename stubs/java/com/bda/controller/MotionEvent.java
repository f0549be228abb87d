/*
 * Stand-in for the MOGA controller SDK (a device), written from its callers in
 * com.zalvevik.gba.input (GamepadInput, ControllerBinder). It binds to no service.
 */
package com.bda.controller;

/**
 * A position of the pad's stick, each axis from -1 to 1.
 */
public final class MotionEvent {

    public static final int AXIS_X = 0;
    public static final int AXIS_Y = 1;

    private final float x;
    private final float y;

    public MotionEvent(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getAxisValue(int axis) {
        // Any axis but AXIS_X gives y, though the SDK's event keeps further axes of its own.
        return axis == AXIS_X ? x : y;
    }
}
