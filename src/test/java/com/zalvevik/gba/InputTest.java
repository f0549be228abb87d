/*
 * Checks that each input source of the game screen reaches the emulated console, by reading the
 * key mask the running console saves into its state rather than any UI state. Each test starts a
 * screen through start, which keeps the controller for close in @After, and then pushes in events:
 * touch events built by touch, keys, trackball moves, sensor events or MOGA events. It then polls
 * with waitKeys until the console's mask equals the expected bits, since input is applied on the
 * emulator thread. Touch positions come from computeLayout at the same 800x480 size that
 * Games.start gives the surface.
 */
package com.zalvevik.gba;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bda.controller.Controller;
import com.bda.controller.StateEvent;
import com.zalvevik.gbafree.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

/** The input chain of the game screen: touch controls, keys, trackball, tilt and the MOGA pad. */
@RunWith(RobolectricTestRunner.class)
public class InputTest {

  /**
   * Set by start; close finishes it after every test, including a failed one.
   */
  private ActivityController<EmulatorActivity> controller;

  @After
  public void close() {
    if (controller != null) {
      Games.finish(controller);
    }
  }

  private EmulatorActivity start(String name) throws Exception {
    // All tests use the same game code; only the file name differs between tests.
    controller = Games.start(Games.writeRom(Games.romDir(), name, "BPEE"));
    return controller.get();
  }

  /** A field of the console's state as the core saves it: frame count at 40, keys at 44. */
  private static int state(int offset) {
    return Games.stateInt(Link.getInstance().currentConsole.saveStateToMemory(), offset);
  }

  private static void waitKeys(int keys) {
    // Waits for an exact match, so a key still held after its release makes the wait fail.
    Games.waitFor(() -> state(44) == keys);
  }

  /** Presses and releases one place of a control and checks the keys the console sees meanwhile. */
  private static void tap(View view, Rect r, float fx, int keys) {
    // fx picks a point across the control's width, at its vertical centre; on a 128-wide d-pad
    // starting at x 0, fx 0.1 lands at x 12.8.
    touch(view, MotionEvent.ACTION_DOWN, r.left + r.width() * fx, r.exactCenterY());
    waitKeys(keys);
    touch(view, MotionEvent.ACTION_UP, r.left + r.width() * fx, r.exactCenterY());
    waitKeys(0);
  }

  /** Sends a touch event of several pointers (ids 0, 1, ...) at the given x, y pairs. */
  private static void touch(View view, int action, float... xy) {
    // Takes two floats per pointer; an odd trailing value is dropped.
    MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[xy.length / 2];
    MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[xy.length / 2];
    for (int i = 0; i < ids.length; i++) {
      ids[i] = new MotionEvent.PointerProperties();
      ids[i].id = i;
      at[i] = new MotionEvent.PointerCoords();
      at[i].x = xy[2 * i];
      at[i].y = xy[2 * i + 1];
    }
    // Builds the event with pointer ids 0, 1 and so on in order, unit precision, and no meta state
    // or flags; for POINTER_DOWN and POINTER_UP the caller's action must already carry the pointer
    // index.
    MotionEvent event = MotionEvent.obtain(0, 0, action, ids.length, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
    view.dispatchTouchEvent(event);
    // Recycled at once, because dispatch is synchronous and nothing keeps the event.
    event.recycle();
  }

  @Test
  public void touchControlsPressKeysAndActivityButtons() throws Exception {
    // Vibration is turned on before start, so the screen gives haptic feedback from the first
    // touch.
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
        .putBoolean("enableVibrator", true).commit();
    EmulatorActivity activity = start("touch.gba");
    View view = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    // Uses the same size as the attached surface, so these rects match the areas the view tests
    // touches against.
    Map<String, Rect> layout = activity.createVideoLayout().computeLayout(800, 480, activity.keyboardHidden);

    // The left tenth of the d-pad presses 0x20 and the right tenth 0x10; on A/B, the left quarter
    // presses 2 and the right quarter 1.
    tap(view, layout.get("dpad"), 0.1f, 0x20);
    assertEquals(HapticFeedbackConstants.VIRTUAL_KEY, shadowOf(view).lastHapticFeedbackPerformed());
    tap(view, layout.get("dpad"), 0.9f, 0x10);
    tap(view, layout.get("ab"), 0.25f, 2);
    tap(view, layout.get("ab"), 0.75f, 1);
    tap(view, layout.get("start"), 0.75f, 8);

    // Quick save writes slot 0; quick load (after the ad the free build shows) puts the frame
    // count back to the saved one.
    File slot = SaveSlotsActivity.slotFile(Link.getInstance().currentConsole.getRomName(), 0);
    slot.delete();
    // The action buttons press no console key, hence mask 0; their effects are checked through
    // files, frame count and menu instead.
    tap(view, layout.get("save"), 0.5f, 0);
    assertTrue(slot.exists());
    int saved = state(40);
    // The frame count at offset 40 must run more than 30 past the save, so falling back below that
    // mark proves the load took effect.
    Games.waitFor(() -> state(40) > saved + 30);
    tap(view, layout.get("load"), 0.5f, 0);
    Games.waitFor(() -> state(40) < saved + 30);

    int shots = AppDirs.getScreenshotDir().list().length;
    tap(view, layout.get("ss"), 0.5f, 0);
    assertEquals(shots + 1, AppDirs.getScreenshotDir().list().length);

    // Fast forward is on: the menu the menu button opens offers to turn it off.
    tap(view, layout.get("ff"), 0.5f, 0);
    tap(view, layout.get("menu"), 0.5f, 0);
    // The menu button opens the menu as a fragment, which is added asynchronously; the first
    // fragment is that ChoiceDialog.
    Games.waitFor(() -> !activity.getSupportFragmentManager().getFragments().isEmpty());
    ChoiceDialog menu = (ChoiceDialog) activity.getSupportFragmentManager().getFragments().get(0);
    assertTrue(Arrays.asList(shadowOf((AlertDialog) menu.getDialog()).getItems())
        .contains(activity.getString(R.string.no_fast_forward)));
  }

  @Test
  public void eachPointerKeepsItsAreaAndNearMissesStillHit() throws Exception {
    EmulatorActivity activity = start("pointers.gba");
    View view = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    Map<String, Rect> layout = activity.createVideoLayout().computeLayout(800, 480, activity.keyboardHidden);
    Rect dpad = layout.get("dpad");
    Rect ab = layout.get("ab");
    float y = dpad.exactCenterY();
    float aX = ab.right - 5;
    float abY = ab.exactCenterY();
    // Shifting 1 into the pointer index bits marks pointer index 1 as the pointer going down.
    int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;

    touch(view, MotionEvent.ACTION_DOWN, dpad.left + 5, y);
    waitKeys(0x20);
    touch(view, MotionEvent.ACTION_POINTER_DOWN | second, dpad.left + 5, y, aX, abY);
    // Left plus A gives 0x21, with each pointer holding its own control.
    waitKeys(0x21);
    // Sliding across the d-pad turns it; lifting the first finger leaves A held.
    touch(view, MotionEvent.ACTION_MOVE, dpad.right - 5, y, aX, abY);
    // Right plus A gives 0x11.
    waitKeys(0x11);
    // ACTION_POINTER_UP without index bits lifts pointer 0, the d-pad finger, which leaves 0x01.
    touch(view, MotionEvent.ACTION_POINTER_UP, dpad.right - 5, y, aX, abY);
    waitKeys(0x01);
    touch(view, MotionEvent.ACTION_UP, aX, abY);
    waitKeys(0);

    // A touch far from every control presses nothing; one just beside A/B presses B.
    touch(view, MotionEvent.ACTION_DOWN, 400, 240);
    // The second finger is 20 pixels left of A/B and still counts as B, while the first, at the
    // middle of the 800x480 screen, adds nothing.
    touch(view, MotionEvent.ACTION_POINTER_DOWN | second, 400, 240, ab.left - 20, abY);
    waitKeys(0x02);
    touch(view, MotionEvent.ACTION_UP, 400, 240);
    waitKeys(0);
  }

  @Test
  public void hardwareKeysICadeAndTrackballPressKeys() throws Exception {
    // The paired device with an iCade name is set up before start, so the screen already sees it
    // when it starts.
    BluetoothDevice pad = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
    shadowOf(pad).setName("Ion iCade Core");
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(pad));
    EmulatorActivity activity = start("keys.gba");

    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
    // KEYCODE_BUTTON_A maps to mask 1, the same bit as the touch A button.
    waitKeys(1);
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A));
    waitKeys(0);

    // iCade: W is sent on pressing up, E on releasing it.
    Games.press(activity, KeyEvent.KEYCODE_W);
    // Games.press sends both W down and W up, yet up stays held, because in this mode only E
    // releases it.
    waitKeys(0x40);
    Games.press(activity, KeyEvent.KEYCODE_E);
    waitKeys(0);

    // A trackball move of 0.5 on x presses right, 0x10.
    MotionEvent roll = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0.5f, 0, 0);
    activity.dispatchTrackballEvent(roll);
    waitKeys(0x10);
    // With no further event, the key releases itself after a while.
    waitKeys(0);
  }

  @Test
  public void tiltPressesTheMasksOfItsSetting() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    // The value "dpad" makes tilt press the d-pad; the sensor is registered before start so the
    // screen finds it.
    PreferenceManager.getDefaultSharedPreferences(app).edit().putString("useSensor", "dpad").commit();
    SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
    shadowOf(sensors).addSensor(orientation);
    start("tilt.gba");

    // Tilted to the left and away from the user: left and up.
    tilt(sensors, orientation, 20, 20);
    // 0x60 is left, 0x20, together with up, 0x40.
    waitKeys(0x60);
    tilt(sensors, orientation, 0, 0);
    waitKeys(0);

    // Back from the settings, where tilt was set to the shoulder keys: left tilt is L, the other
    // axis presses nothing.
    controller.pause().stop();
    PreferenceManager.getDefaultSharedPreferences(app).edit().putString("useSensor", "tl_tr").commit();
    controller.restart().start().resume();
    tilt(sensors, orientation, 20, 20);
    // 0x200 is L; under this setting the pitch presses nothing.
    waitKeys(0x200);
  }

  private static void tilt(SensorManager sensors, Sensor sensor, float pitch, float roll) {
    // The values are azimuth 0, then pitch and roll, in the orientation sensor's order.
    shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
        .setSensor(sensor).setValues(new float[] {0, pitch, roll}).build());
  }

  @Test
  public void mogaPadPressesKeysAndDisconnectReleasesThem() throws Exception {
    start("moga.gba");

    // Mask 0x28 is 0x20, left from the stick at x -1, together with 0x08 from the start button.
    Controller.dispatchEvent(new com.bda.controller.KeyEvent(
        com.bda.controller.KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_START));
    Controller.dispatchEvent(new com.bda.controller.MotionEvent(-1, 0));
    waitKeys(0x28);
    // A disconnect releases everything the pad held, with no key-up events sent.
    Controller.dispatchEvent(new StateEvent(StateEvent.STATE_CONNECTION, StateEvent.ACTION_DISCONNECTED));
    waitKeys(0);
  }
}
