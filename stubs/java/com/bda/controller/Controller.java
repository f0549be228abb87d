/*
 * Stand-in for the MOGA controller SDK (a device), written from its callers in
 * com.zalvevik.gba.input (GamepadInput, ControllerBinder). It binds to no service.
 */
package com.bda.controller;

import android.content.Context;
import android.content.ServiceConnection;
import android.os.Handler;
import android.util.SparseIntArray;

import java.util.ArrayList;

/**
 * A client of the pad. A run plays the pad with the static dispatch methods, which deliver an
 * event to every client that has a listener, on that listener's Handler, as the device would.
 */
public final class Controller {

    // One pad: its clients and the last action of each key are shared.
    private static final ArrayList<Controller> listening = new ArrayList<>();
    private static final SparseIntArray keyActions = new SparseIntArray();

    // Read and written by ControllerBinder through reflection. There is no service to connect
    // to, so the connection stays null and ControllerBinder binds nothing.
    private boolean mIsBound;
    private ServiceConnection mServiceConnection;

    private ControllerListener listener;
    private Handler handler;

    private Controller() {
    }

    public static Controller getInstance(Context context) {
        return new Controller();
    }

    /**
     * Reports success at once, where the SDK's init binds to the controller service and answers
     * whether that worked.
     */
    public boolean init() {
        return true;
    }

    public void setListener(ControllerListener listener, Handler handler) {
        this.listener = listener;
        this.handler = handler;
        if (!listening.contains(this)) {
            listening.add(this);
        }
    }

    public void exit() {
        listening.remove(this);
        listener = null;
        handler = null;
    }

    public void onResume() {
    }

    public void onPause() {
    }

    /**
     * Returns the last action of a key: KeyEvent.ACTION_DOWN while it is held, else
     * KeyEvent.ACTION_UP.
     */
    public int getKeyCode(int keyCode) {
        return keyActions.get(keyCode, KeyEvent.ACTION_UP);
    }

    public static void dispatchEvent(final KeyEvent event) {
        keyActions.put(event.getKeyCode(), event.getAction());
        for (final Controller controller : listening) {
            controller.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (controller.listener != null) {
                        controller.listener.onKeyEvent(event);
                    }
                }
            });
        }
    }

    public static void dispatchEvent(final MotionEvent event) {
        for (final Controller controller : listening) {
            controller.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (controller.listener != null) {
                        controller.listener.onMotionEvent(event);
                    }
                }
            });
        }
    }

    public static void dispatchEvent(final StateEvent event) {
        for (final Controller controller : listening) {
            controller.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (controller.listener != null) {
                        controller.listener.onStateEvent(event);
                    }
                }
            });
        }
    }
}
