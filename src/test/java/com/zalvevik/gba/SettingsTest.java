/*
 * Checks the settings screens against the code that reads them: the emulator settings screen
 * reached from both menus, the seek-bar dialog, and the key profiles and key mapping dialogs.
 * Tests drive PreferenceActivity screens by clicking list rows and dialog buttons through click
 * and press, which both idle the main looper afterwards. Results are read back from the shared
 * default preferences through Games.prefs. A running game, when a test needs one, is kept in the
 * game field so tearDown can finish it, and key-map profile files are wiped after every test.
 */
package com.zalvevik.gba;

import static com.zalvevik.gba.Games.field;
import static com.zalvevik.gba.Games.prefs;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalvevik.gba.settings.EmulatorSettings;
import com.zalvevik.gba.settings.KeyMappingSettings;
import com.zalvevik.gba.settings.KeyProfilesActivity;
import com.zalvevik.gbafree.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

  /** Every key the code reads that the user sets on the settings screen. */
  private static final String[] KEYS = {"enableVKeypad", "useSensor", "sensorSensitivity",
      "enableSound", "soundVolume", "soundFrequency", "maxFrameSkips", "fullScreenMode",
      "fullScreenImmersive", "screenOrientation", "lockScreenOrientation", "enableCheats",
      "fastForwardSpeed", "fastForwardTrigger", "enableRumble", "gyroSensitivity", "solarEmulation",
      "useBios", "biosFile", "bootBios", "cpuCore", "saveType", "smcCheck", "speedHack",
      "enableMosaic", "autoIPS", "confirmOnClose", "enableGl", "linearFiltering", "shader",
      "stretchToFit", "hideControls", "enableVibrator", "controlsSensitivity",
      "controlsTransparency", "dpad4Way", "abButtonPress"};

  /**
   * Set only by tests that start a game; tearDown finishes it whether or not the test passed.
   */
  private ActivityController<EmulatorActivity> game;

  @After
  public void tearDown() {
    if (game != null) {
      Games.finish(game);
    }
    // Profile files saved during a test, such as Pad.properties, are deleted from the keymap
    // folder after every test.
    for (File file : AppDirs.getKeymapDir().listFiles()) {
      file.delete();
    }
  }

  @Test
  public void settingsOpenFromBothMenusAndReachTheRunningGame() throws Exception {
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    // The ROM list's menu also starts the settings activity.
    shadowOf(main).clickMenuItem(R.id.menu_settings);
    assertEquals(EmulatorSettings.class.getName(),
        shadowOf(main).getNextStartedActivity().getComponent().getClassName());

    game = Games.start(Games.writeRom(Games.romDir(), "sound.gba", "SOND"));
    EmulatorActivity activity = game.get();
    // With sound on, the volume keys control the music stream.
    assertEquals(AudioManager.STREAM_MUSIC, activity.getVolumeControlStream());
    activity.onChoose(R.id.menu_settings);
    Intent intent = shadowOf(activity).getNextStartedActivity();
    EmulatorSettings settings =
        Robolectric.buildActivity(EmulatorSettings.class, intent).setup().get();
    // Each key has to have a preference on this screen; a failure names the missing key.
    for (String key : KEYS) {
      assertNotNull(key, settings.findPreference(key));
    }

    // The running game sees the toggle at once and hands the volume keys back to the default
    // stream.
    click(settings, "enableSound");
    assertFalse(prefs().getBoolean("enableSound", true));
    assertEquals(AudioManager.USE_DEFAULT_STREAM_TYPE, activity.getVolumeControlStream());

    // A value committed straight to preferences, with no settings screen involved, also reaches
    // the emulator's frame-skip limit, which is read back by reflection.
    prefs().edit().putInt("maxFrameSkips", 7).commit();
    assertEquals(7, field(field(activity, "emulator"), "frameSkipLimit"));
  }

  @Test
  public void seekBarDialogShowsStoresAndCancels() {
    prefs().edit().putInt("soundVolume", 40).commit();
    EmulatorSettings settings = Robolectric.buildActivity(EmulatorSettings.class).setup().get();

    // The dialog shows the stored value when it opens, and its label follows the bar as it moves,
    // before anything is saved.
    AlertDialog dialog = openSeekBar(settings, "soundVolume", "40");
    ((SeekBar) dialog.findViewById(R.id.seekbar)).setProgress(12);
    assertEquals("60", ((TextView) dialog.findViewById(R.id.value)).getText().toString());
    // Positive stores the value shown in the label.
    press(dialog, DialogInterface.BUTTON_POSITIVE);
    assertEquals(60, prefs().getInt("soundVolume", 0));

    dialog = openSeekBar(settings, "soundVolume", "60");
    ((SeekBar) dialog.findViewById(R.id.seekbar)).setProgress(2);
    // Negative discards the moved bar: the stored value stays 60 and reopening the dialog shows 60
    // again.
    press(dialog, DialogInterface.BUTTON_NEGATIVE);
    assertEquals(60, prefs().getInt("soundVolume", 0));
    openSeekBar(settings, "soundVolume", "60");
  }

  @Test
  public void keyProfilesListSelectDeleteAndMapAKeyThatPressesTheButtonInGame()
      throws Exception {
    game = Games.start(Games.writeRom(Games.romDir(), "keys.gba", "KEYS"));
    EmulatorSettings settings = Robolectric.buildActivity(EmulatorSettings.class).setup().get();
    click(settings, "keyProfiles");
    KeyProfilesActivity profiles = Robolectric.buildActivity(KeyProfilesActivity.class,
        shadowOf(settings).getNextStartedActivity()).setup().get();
    ListView list = profiles.obtainListView();
    // At first only the Default profile exists, and it is the checked row.
    assertEquals(1, list.getCount());
    assertEquals("Default", list.getItemAtPosition(list.getCheckedItemPosition()));

    // A new profile is listed, selected and opened for editing.
    shadowOf(profiles).clickMenuItem(R.id.menu_new_profile);
    idle();
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    ((TextView) dialog.findViewById(R.id.name)).setText("Pad");
    // Confirming the name creates Pad, makes it the active profile and opens it for editing
    // through an intent that carries profile-name.
    press(dialog, DialogInterface.BUTTON_POSITIVE);
    assertEquals(2, list.getCount());
    assertEquals("Pad", KeyProfilesActivity.getActiveProfile(prefs()));
    Intent edit = shadowOf(profiles).getNextStartedActivity();
    assertEquals("Pad", edit.getStringExtra("profile-name"));

    // Map the X key to A there, return to the game and press X.
    KeyMappingSettings mapping =
        Robolectric.buildActivity(KeyMappingSettings.class, edit).setup().get();
    // Preference "1" is the button the X key gets mapped to. Its dialog takes the next key
    // pressed, and the preference summary then shows that key's name.
    click(mapping, "1");
    ShadowDialog.getLatestDialog().dispatchKeyEvent(
        new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_X));
    assertEquals(KeyEvent.keyCodeToString(KeyEvent.KEYCODE_X),
        mapping.findPreference("1").getSummary().toString());
    // Cycling the game through stop and back to resume, as returning from settings does, has it
    // take up the new mapping.
    game.pause().stop().restart().start().resume();
    game.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_X));
    // The emulator runs on its own thread, so the check takes screenshots repeatedly until key bit
    // 0 shows as held.
    Games.waitFor(() -> keyBlockLit(0));

    // Select Default again, then edit and delete Pad from the menu.
    list.performItemClick(null, 0, 0);
    assertEquals("Default", KeyProfilesActivity.getActiveProfile(prefs()));
    // Row 1 is Pad, and selecting it makes the edit and delete menu items act on Pad. Deleting the
    // active profile falls back to Default and removes the profile's file.
    list.performItemClick(null, 1, 1);
    shadowOf(profiles).clickMenuItem(R.id.menu_edit_profile);
    assertEquals("Pad",
        shadowOf(profiles).getNextStartedActivity().getStringExtra("profile-name"));
    shadowOf(profiles).clickMenuItem(R.id.menu_delete_profile);
    assertEquals(1, list.getCount());
    assertEquals("Default", KeyProfilesActivity.getActiveProfile(prefs()));
    assertFalse(new File(AppDirs.getKeymapDir(), "Pad.properties").exists());
  }

  @Test
  public void keyDialogBackMapsNothingAndClearUnmaps() {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), KeyMappingSettings.class)
        .putExtra("profile-name", "Pad");
    KeyMappingSettings mapping =
        Robolectric.buildActivity(KeyMappingSettings.class, intent).setup().get();
    // Preference "2" is stored at index 1 of loadKeyCodes, so preference keys count from 1.
    click(mapping, "2");
    Dialog dialog = ShadowDialog.getLatestDialog();
    // Back closes the dialog without mapping, so the slot keeps its default, KEYCODE_BUTTON_B.
    dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    assertEquals(KeyEvent.KEYCODE_BUTTON_B, KeyMappingSettings.loadKeyCodes("Pad")[1]);

    // The neutral button clears the mapping: the stored code becomes 0 and the summary is removed.
    press(dialog, DialogInterface.BUTTON_NEUTRAL);
    assertEquals(0, KeyMappingSettings.loadKeyCodes("Pad")[1]);
    assertNull(mapping.findPreference("2").getSummary());
  }

  /** Takes a screenshot from the game menu; true when the frame shows key bit i held. */
  private boolean keyBlockLit(int i) {
    File dir = AppDirs.getScreenshotDir();
    // Old shots are removed so that the only file afterwards is the new shot at index 0.
    for (File old : dir.listFiles()) {
      old.delete();
    }
    game.get().onChoose(R.id.menu_screenshot);
    File shot = dir.listFiles()[0];
    byte[] png;
    try {
      png = Files.readAllBytes(shot.toPath());
    } catch (IOException e) {
      throw new AssertionError(e);
    }
    shot.delete();
    Bitmap frame = BitmapFactory.decodeByteArray(png, 0, png.length);
    // Key bit i is read at x = i * 15 + 6 on row 148, with alpha masked off. For i = 0 that is (6,
    // 148), which has to be pure white.
    return (frame.getPixel(i * 15 + 6, 148) & 0xFFFFFF) == 0xFFFFFF;
  }

  private static AlertDialog openSeekBar(PreferenceActivity settings, String key, String shown) {
    click(settings, key);
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals(shown, ((TextView) dialog.findViewById(R.id.value)).getText().toString());
    return dialog;
  }

  /** Clicks the row of a preference as the user taps it. */
  private static void click(PreferenceActivity activity, String key) {
    // Idling lets the preference list fill in before its rows are searched.
    idle();
    ListView list = activity.getListView();
    Preference preference = activity.findPreference(key);
    for (int i = 0; i < list.getCount(); i++) {
      // Rows are matched by identity with the Preference object, so a key that sits on another
      // screen or is missing fails the test.
      if (list.getItemAtPosition(i) == preference) {
        list.performItemClick(null, i, i);
        idle();
        return;
      }
    }
    fail(key + " is not listed");
  }

  /**
   * Casts to AlertDialog so dialogs typed as Dialog can be pressed; getButton works only once the
   * dialog is showing.
   */
  private static void press(Dialog dialog, int button) {
    ((AlertDialog) dialog).getButton(button).performClick();
    idle();
  }

  private static void idle() {
    // Runs every task posted to the main looper, such as a dialog shown after a click.
    shadowOf(Looper.getMainLooper()).idle();
  }
}
