/*
 * Sets up the app for screen tests: writeRom produces small ROM files the app accepts, start opens
 * EmulatorActivity on one and gives it a fake 800x480 surface, waitFor polls the main looper for
 * results that arrive asynchronously, and finish tears the screen down and empties the shared
 * Link. Every start must be paired with finish, even when the ROM was refused, because start
 * returns the controller in both cases. Preferences, resource text and the other helpers all go
 * through the application from RuntimeEnvironment.
 */
package com.zalvevik.gba;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.function.BooleanSupplier;

/** Test helper: ROM files as the core stand-in reads them, and the game screen started on one. */
final class Games {

  static {
    // The host's native graphics look up their buffer classes on first use. The emulator thread,
    // which the UI thread interrupts to pause it, must not be the first, or the lookup can fail.
    Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565).copyPixelsFromBuffer(ByteBuffer.allocate(2));
  }

  private Games() {
  }

  /** Writes a ROM the core loads: 512 bytes, the game code at 0xAC and the fixed byte at 0xB2. */
  static File writeRom(File dir, String name, String code) throws IOException {
    byte[] rom = new byte[512];
    // Each byte comes from its index and the name length, so ROMs whose names differ in length
    // differ throughout; "run.gba" gives 7, 14 and 21 for the first three bytes.
    for (int i = 0; i < rom.length; i++) {
      rom[i] = (byte) (i * 7 + name.length());
    }
    byte[] codeBytes = code.getBytes("US-ASCII");
    // The code needs at least four ASCII bytes, or arraycopy throws; any bytes past four are
    // ignored.
    System.arraycopy(codeBytes, 0, rom, 0xAC, 4);
    rom[0xB2] = (byte) 0x96;
    dir.mkdirs();
    File file = new File(dir, name);
    FileOutputStream out = new FileOutputStream(file);
    out.write(rom);
    out.close();
    return file;
  }

  /** Presses and releases a key on the game screen. */
  static void press(EmulatorActivity activity, int code) {
    // Down and up are sent back to back, with no looper run between them.
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
  }

  /** A little-endian int of a core state as the stand-in saves it: frame count at 40, keys at 44. */
  static int stateInt(byte[] state, int offset) {
    // Throws IndexOutOfBoundsException when fewer than four bytes remain at the offset.
    return ByteBuffer.wrap(state).order(ByteOrder.LITTLE_ENDIAN).getInt(offset);
  }

  static File romDir() {
    return new File(RuntimeEnvironment.getApplication().getFilesDir(), "roms");
  }

  /** Starts the game screen on a ROM as a VIEW intent does, with the software renderer. */
  static ActivityController<EmulatorActivity> start(File rom) {
    // Turns off enableGl before the activity reads its settings, so frames are drawn through the
    // Canvas surface that the tests inspect.
    prefs().edit().putBoolean("enableGl", false).commit();
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(rom),
        RuntimeEnvironment.getApplication(), EmulatorActivity.class);
    ActivityController<EmulatorActivity> controller =
        Robolectric.buildActivity(EmulatorActivity.class, intent).setup().windowFocusChanged(true);
    final EmulatorActivity activity = controller.get();
    // The console appears asynchronously; a refused ROM finishes the activity instead, and either
    // outcome ends the wait.
    waitFor(() -> Link.getInstance().currentConsole != null || activity.isFinishing());
    if (!activity.isFinishing()) {
      // A finishing activity gets no surface.
      attachSurface(activity, 800, 480);
    }
    return controller;
  }

  /** Gives the activity the surface it waits for, as the window system does. */
  static SurfaceHolder attachSurface(EmulatorActivity activity, int width, int height) {
    ViewGroup content = activity.findViewById(android.R.id.content);
    // The game view is the first child of the content frame.
    SurfaceView view = (SurfaceView) content.getChildAt(0);
    ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
    for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
      // Every registered callback gets surfaceCreated before the size arrives, the order a real
      // surface follows.
      callback.surfaceCreated(holder);
    }
    holder.emitSurfaceChanged(PixelFormat.RGB_565, width, height);
    return holder;
  }

  /** Runs the main looper until the condition holds, for at most five seconds. */
  static void waitFor(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 5000;
    // Each round runs pending main looper work and then sleeps 10 ms, letting the emulator and
    // network threads make progress.
    while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
    // The condition is checked once more after the deadline, so a success that comes late still
    // passes.
    assertTrue("condition not reached in time", condition.getAsBoolean());
  }

  /** Closes the game screen as the user leaves it, so no console or thread outlives the test. */
  static void finish(ActivityController<EmulatorActivity> controller) {
    // Calling finish() before the lifecycle steps makes isFinishing true during pause, stop and
    // destroy, as it is when the user leaves.
    controller.get().finish();
    controller.pause().stop().destroy();
    // start waits for currentConsole to be non-null, so a console left here would end that wait
    // before the next test's console has loaded.
    Link.getInstance().currentConsole = null;
    Link.getInstance().closeAll();
  }

  static SharedPreferences prefs() {
    return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
  }

  static String text(int res, Object... args) {
    // Without arguments the plain getString is used, so no formatting pass runs over the text.
    return args.length == 0 ? RuntimeEnvironment.getApplication().getString(res)
        : RuntimeEnvironment.getApplication().getString(res, args);
  }

  /** Reads a private field of the app's, for state that nothing else shows. */
  static Object field(Object object, String name) throws Exception {
    // getDeclaredField searches only the object's own runtime class, so inherited fields throw
    // NoSuchFieldException.
    Field field = object.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return field.get(object);
  }
}
