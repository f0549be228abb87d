/*
 * Robolectric tests that drive a running game through key events, its menu and its dialogs. They
 * cover quick saves, screenshots, confirmations, fast forward, battery saves, cartridge sensors
 * and rumble, and the foreground service. Each test opens a game through start, which writes and
 * selects a key profile mapping F1, F2 and F3 to the quick save, quick load and fast forward
 * masks, and always finishes the game in a finally block. Game progress is read by saving the core
 * state to memory and pulling the frame count from it, and private fields of the activity's
 * emulator are read by reflection.
 */
package com.zalvevik.gba;

import static com.zalvevik.gba.Games.field;
import static com.zalvevik.gba.Games.prefs;
import static com.zalvevik.gba.Games.press;
import static com.zalvevik.gba.Games.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.ListView;

import com.zalvevik.gba.peripheral.GyroController;
import com.zalvevik.gba.peripheral.RumbleController;
import com.zalvevik.gba.peripheral.SolarLevelController;
import com.zalvevik.gba.peripheral.SolarSensor;
import com.zalvevik.gbafree.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

/** The game screen's buttons, menu entries, battery saves and cartridge extras. */
@RunWith(RobolectricTestRunner.class)
public class GameActionsTest {

  // keys of the "t4b" key profile for quick save, quick load and fast forward
  private static final int SAVE = KeyEvent.KEYCODE_F1;
  private static final int LOAD = KeyEvent.KEYCODE_F2;
  private static final int FAST = KeyEvent.KEYCODE_F3;

  @Test
  public void quickSaveAndQuickLoadButtons() throws Exception {
    ActivityController<EmulatorActivity> game = start("qs", "QSBE");
    try {
      Games.waitFor(() -> frame() > 0);
      // without window focus the game holds still, so frame counts compare exactly
      game.windowFocusChanged(false);
      // Focus was dropped just before, so the frame read right after the press equals the one
      // stored in the slot 0 file.
      press(game.get(), SAVE);
      int saved = frame();
      File state = SaveSlotsActivity.slotFile("qs", 0);
      assertEquals(saved, frame(Files.readAllBytes(state.toPath())));
      assertTrue(new File(state.getPath() + ".png").exists());
      game.windowFocusChanged(true);
      // Focus is given back only until the game has moved past the saved frame, so the load below
      // has something to undo.
      Games.waitFor(() -> frame() > saved);
      game.windowFocusChanged(false);
      press(game.get(), LOAD);
      // the state loads once the ad has been shown
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals(saved, frame());
    } finally {
      Games.finish(game);
    }
  }

  @Test
  public void screenshotMenuEntryWritesAPng() throws Exception {
    ActivityController<EmulatorActivity> game = start("actshot", "SHOT");
    try {
      choose(game.get(), R.string.screenshot);
      // Screenshots take the ROM's base name as prefix; a decoded width of 240, the GBA screen
      // width, shows that a full frame was written.
      File[] shots = AppDirs.getScreenshotDir().listFiles((dir, name) -> name.startsWith("actshot_"));
      assertEquals(1, shots.length);
      byte[] png = Files.readAllBytes(shots[0].toPath());
      assertEquals(240, BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());
    } finally {
      Games.finish(game);
    }
  }

  @Test
  public void resetAndCloseAskFirst() throws Exception {
    ActivityController<EmulatorActivity> game = start("reset", "RSTE");
    try {
      Games.waitFor(() -> frame() > 0);
      choose(game.get(), R.string.reset_game);
      // The menu choice only asks; the frame count stays above zero until the dialog is confirmed.
      assertTrue(frame() > 0);
      assertEquals(text(R.string.confirm_reset), message());
      click(latestDialog());
      assertEquals(0, frame());

      choose(game.get(), R.string.close);
      AlertDialog confirm = latestDialog();
      ((CheckBox) confirm.findViewById(R.id.confirm_on_close)).setChecked(false);
      // Unticking the box before confirming is what stores confirmOnClose as false.
      click(confirm);
      assertTrue(game.get().isFinishing());
      assertFalse(prefs().getBoolean("confirmOnClose", true));
    } finally {
      Games.finish(game);
    }
  }

  @Test
  public void closeAllAfterALocalLink() throws Exception {
    ActivityController<EmulatorActivity> game = start("all", "ALLE");
    try {
      choose(game.get(), R.string.link_local);
      // The first entry of the local link dialog adds a second console to the link.
      shadowOf(latestDialog()).clickOnItem(0);
      assertEquals(2, Link.getInstance().getConsoles().size());
      choose(game.get(), R.string.close_all);
      assertEquals(text(R.string.confirm_close_all), message());
      click(latestDialog());
      assertTrue(game.get().isFinishing());
    } finally {
      Games.finish(game);
    }
  }

  @Test
  public void fastForwardFromTheMenuAndWhileHeld() throws Exception {
    // A speed above 2x is preset so that the menu path has to lower it.
    prefs().edit().putString("fastForwardSpeed", "4x").commit();
    ActivityController<EmulatorActivity> game = start("ff", "FFWE");
    try {
      choose(game.get(), R.string.fast_forward);
      // above 2x needs the full version: the dialog says so and the speed drops to 2x
      assertEquals(text(R.string.buy_full_fast_forward), message());
      assertEquals("2x", prefs().getString("fastForwardSpeed", null));
      assertEquals(2f, emulatorField(game, "speed"));
      choose(game.get(), R.string.no_fast_forward);
      assertEquals(1f, emulatorField(game, "speed"));

      // In hold mode, the stored 2x applies while FAST is down and 1x returns on its release.
      prefs().edit().putString("fastForwardTrigger", "hold").commit();
      key(game.get(), FAST, KeyEvent.ACTION_DOWN);
      assertEquals(2f, emulatorField(game, "speed"));
      key(game.get(), FAST, KeyEvent.ACTION_UP);
      assertEquals(1f, emulatorField(game, "speed"));
    } finally {
      Games.finish(game);
    }
  }

  @Test
  public void batterySaveIsWrittenOnStopAndAFailedWriteIsShown() throws Exception {
    // a folder where the second game's save file belongs makes its write fail
    new File(Games.romDir(), "nosave.sav").mkdirs();
    // The first pass must write battery.sav and show no toast. The second finds a folder at
    // nosave.sav and must show game_save_failed.
    for (String name : new String[] {"battery", "nosave"}) {
      ActivityController<EmulatorActivity> game = start(name, "BATE");
      try {
        game.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        boolean failed = name.equals("nosave");
        assertEquals(!failed, new File(Games.romDir(), name + ".sav").isFile());
        assertEquals(failed ? text(R.string.game_save_failed) : null, ShadowToast.getTextOfLatestToast());
        // Returns the activity to the resumed state before the finally block finishes it.
        game.start().resume();
      } finally {
        Games.finish(game);
      }
    }
  }

  @Test
  public void rumbleGamePollsTheCoreEachFrame() throws Exception {
    Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication()
        .getSystemService(Context.VIBRATOR_SERVICE);
    // a pressed key turns the cartridge's motor, unless the "Rumble" setting is off
    for (boolean enabled : new boolean[] {false, true}) {
      // Each pass opens a fresh game so the setting is read at start; the emulator carries a
      // RumbleController as its frame listener only when the setting is on.
      prefs().edit().putBoolean("enableRumble", enabled).commit();
      ActivityController<EmulatorActivity> game = start("rumble", "V49E");
      try {
        assertEquals(enabled, emulatorField(game, "frameListener") instanceof RumbleController);
        Games.waitFor(() -> frame() > 0);
        key(game.get(), KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.ACTION_DOWN);
        int pressed = frame();
        // Two more frames give the per-frame check time to start the motor. In Android vibrate
        // patterns, entry 1 is the first on time, so 50 is the pulse length.
        Games.waitFor(() -> frame() > pressed + 2);
        assertEquals(enabled, shadowOf(vibrator).isVibrating());
        if (enabled) {
          assertEquals(50, shadowOf(vibrator).getPattern()[1]);
        }
      } finally {
        Games.finish(game);
      }
    }
  }

  @Test
  public void gyroAndTiltGamesShowWhatTheDeviceLacks() throws Exception {
    // The warning flag is static and outlives a game, so it is reset to make the first run here
    // the one that warns.
    Field warned = EmulatorActivity.class.getDeclaredField("gyroWarningShown");
    warned.setAccessible(true);
    warned.set(null, false);
    // without a gyroscope the first gyro game warns, later ones do not
    for (int run = 0; run < 2; run++) {
      ActivityController<EmulatorActivity> game = start("gyro", "RZWE");
      try {
        assertEquals(run == 0 ? text(R.string.gyro_warning) : null, message());
        assertTrue(emulatorField(game, "keyListener") instanceof GyroController);
      } finally {
        Games.finish(game);
      }
    }
    assertEquals(text(R.string.tilt_warning), messageOf("tilt", "KHPE"));
    SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
        .getSystemService(Context.SENSOR_SERVICE);
    // With both sensors present, the gyro and tilt games no longer warn about missing hardware and
    // show the full-version message instead.
    shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
    shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    assertEquals(text(R.string.buy_full_gyro_sensor), messageOf("gyro", "RZWE"));
    assertEquals(text(R.string.buy_full_tilt_sensor), messageOf("tilt", "KHPE"));
  }

  @Test
  public void solarLevelStepsWithLAndTheDirectionKeysOrFollowsTheLightSensor() throws Exception {
    ActivityController<EmulatorActivity> game = start("solar", "U3IE");
    try {
      Object solar = emulatorField(game, "keyListener");
      assertTrue(solar instanceof SolarLevelController);
      // While L is held, right, right, left give a net step of one, so the level reads 1; once L
      // is released, the direction keys leave it alone.
      key(game.get(), KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.ACTION_DOWN);
      press(game.get(), KeyEvent.KEYCODE_DPAD_RIGHT);
      press(game.get(), KeyEvent.KEYCODE_DPAD_RIGHT);
      press(game.get(), KeyEvent.KEYCODE_DPAD_LEFT);
      assertEquals(1, field(solar, "solarLevel"));
      key(game.get(), KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.ACTION_UP);
      press(game.get(), KeyEvent.KEYCODE_DPAD_RIGHT);
      assertEquals(1, field(solar, "solarLevel"));
    } finally {
      Games.finish(game);
    }

    // With the light sensor setting the sensor is read while the game runs, and no longer once a
    // second console has replaced the game's effects.
    prefs().edit().putString("solarEmulation", "light_sensor").commit();
    SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
        .getSystemService(Context.SENSOR_SERVICE);
    // A light sensor has to exist before the game can register its listener.
    shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
    game = start("solar", "U3IE");
    try {
      // In this mode the emulator's pause listener is the SolarSensor, so its registration can be
      // checked directly.
      SolarSensor light = (SolarSensor) emulatorField(game, "pauseListener");
      assertTrue(shadowOf(sensors).hasListener(light));
      choose(game.get(), R.string.link_local);
      shadowOf(latestDialog()).clickOnItem(0);
      assertFalse(shadowOf(sensors).hasListener(light));
    } finally {
      Games.finish(game);
    }
  }

  @Test
  public void runningGameKeepsANotification() throws Exception {
    ActivityController<EmulatorActivity> game = start("service", "SERV");
    // The game asks for its service by intent, and the service is built here from that recorded
    // intent.
    Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    try {
      ServiceController<EmulatorService> service =
          Robolectric.buildService(EmulatorService.class, intent).create().startCommand(0, 1);
      Notification notification = shadowOf(service.get()).getLastForegroundNotification();
      assertEquals(text(R.string.app_running),
          notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
      service.destroy();
    } finally {
      Games.finish(game);
    }
    // Finishing the game stops the service again.
    assertEquals(EmulatorService.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
        .getNextStoppedService().getComponent().getClassName());
  }

  /** Opens a game with the "t4b" key profile, which maps keys to the activity buttons. */
  private static ActivityController<EmulatorActivity> start(String name, String code)
      throws Exception {
    // commit makes the profile active before the game reads it. The file holds only three masks,
    // so loadKeyCodes keeps every other default, including the menu key that choose relies on.
    prefs().edit().putString("keyProfile", "t4b").commit();
    // With F2, F1 and F3 being 132, 131 and 133, the file reads 10000=132, 20000=131 and
    // 40000=133.
    Files.write(new File(AppDirs.getKeymapDir(), "t4b.properties").toPath(),
        ("10000=" + LOAD + "\n20000=" + SAVE + "\n40000=" + FAST).getBytes("US-ASCII"));
    // Clearing recorded dialogs keeps latestDialog and message from seeing one left behind by an
    // earlier game.
    ShadowDialog.reset();
    return Games.start(Games.writeRom(Games.romDir(), name + ".gba", code));
  }

  private static void key(EmulatorActivity activity, int code, int action) {
    // Sends a single event, so a key can stay held between a down and a later up.
    activity.dispatchKeyEvent(new KeyEvent(action, code));
  }

  /** Opens the game menu with the menu key (its default button) and picks an entry. */
  private static void choose(EmulatorActivity activity, int label) {
    press(activity, KeyEvent.KEYCODE_MENU);
    ListView list = latestDialog().getListView();
    for (int i = 0; i < list.getCount(); i++) {
      // Entries are matched by their shown text, and a label that is absent fails the test below.
      if (list.getItemAtPosition(i).toString().equals(text(label))) {
        shadowOf(latestDialog()).clickOnItem(i);
        shadowOf(Looper.getMainLooper()).idle();
        return;
      }
    }
    fail("no menu entry " + text(label));
  }

  private static void click(AlertDialog dialog) {
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static AlertDialog latestDialog() {
    // Idling first lets a dialog posted by the last action appear before it is fetched.
    shadowOf(Looper.getMainLooper()).idle();
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  /** The message of the dialog on screen, or null. */
  private static String message() {
    AlertDialog dialog = latestDialog();
    // A dismissed dialog keeps its message, so isShowing decides between that message and null.
    return dialog != null && dialog.isShowing() ? shadowOf(dialog).getMessage().toString() : null;
  }

  /** The message of the dialog a game shows when it opens. */
  private static String messageOf(String name, String code) throws Exception {
    ActivityController<EmulatorActivity> game = start(name, code);
    try {
      return message();
    } finally {
      Games.finish(game);
    }
  }

  private static int frame() {
    return frame(Link.getInstance().currentConsole.saveStateToMemory());
  }

  /** The frame count of a core state: the int after "GBST", the version and the ROM hash. */
  private static int frame(byte[] state) {
    // The header takes 8 bytes for GBST and the version, and the offset then adds the hash
    // string's length, so a 40-char hash puts the count at byte 48.
    int at = 8 + Link.getInstance().currentConsole.getRomHash().length();
    return Games.stateInt(state, at);
  }

  private static Object emulatorField(ActivityController<EmulatorActivity> game, String name)
      throws Exception {
    // Reads the activity's private emulator field, then the named field of that object, both by
    // reflection.
    return field(field(game.get(), "emulator"), name);
  }
}
