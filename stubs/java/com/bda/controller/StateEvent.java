/*
 * Stand-in for the MOGA controller SDK (a device), written from its callers in
 * com.zalvevik.gba.input (GamepadInput, ControllerBinder). It binds to no service.
 */
package com.bda.controller;

/**
 * A change of the pad's state, such as its connection.
 */
public final class StateEvent {

    public static final int STATE_CONNECTION = 1;

    public static final int ACTION_DISCONNECTED = 0;
    public static final int ACTION_CONNECTED = 1;

    private final int state;
    private final int action;

    public StateEvent(int state, int action) {
        this.state = state;
        this.action = action;
    }

    public int getState() {
        return state;
    }

    public int getAction() {
        return action;
    }
}
