/*
 * Drives two activities in a fixed order on Robolectric's main looper: MainActivity is built
 * first, and the intent its list starts is the only link to the EmulatorActivity built from it.
 * The storage folder, the shared preference and the permissions are set before MainActivity is
 * built, so they are in place when setup() runs its create, start and resume. Work that a click
 * posts runs only when the main looper is idled, so each click is followed by an idle before its
 * effect is read. The run fails with an AssertionError when -Drom is missing, when the list never
 * starts an activity, or when the game screen finishes instead of loading.
 */
package com.zalvevik.gba;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.zalvevik.gbafree.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/**
 * The start, not a test: it plays the host's part for one run of the app under Robolectric.
 * It launches the ROM list as Android would, walks the list to the ROM given by -Drom, gives the
 * game screen its surface, lets frames run, takes a screenshot with the app's own menu entry and
 * prints where the PNG is.
 *
 *   mvn -q test -Dtest=Start -Drom=/path/to/game.gba
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

  @Test
  public void play() throws Exception {
    // Null when -Drom is not given; a relative path is resolved against the working folder by the
    // canonical form below.
    String path = System.getProperty("rom");
    if (path == null) {
      throw new AssertionError("give the ROM file: -Drom=/path/to/game.gba");
    }
    // The walk below compares paths as text with equals and startsWith, so "." and ".." segments
    // and links are resolved here first.
    File rom = new File(path).getCanonicalFile();
    // The device's storage is a folder under target/, so the screenshot outlives the run.
    ShadowEnvironment.setExternalStorageDirectory(new File("target/sdcard").getAbsoluteFile().toPath());
    // The host has no GL driver, so the software renderer draws, and the user grants storage access.
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
        .putBoolean("enableGl", false).commit();
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Null when no dialog has been shown; a dialog that has already closed is skipped by
    // isShowing, and the cast assumes the open one is an AlertDialog.
    Dialog intro = ShadowDialog.getLatestDialog();
    if (intro != null && intro.isShowing()) {
      ((AlertDialog) intro).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      // Runs the work the click posted before the list is read.
      shadowOf(Looper.getMainLooper()).idle();
    }

    // Walk the list: the ROM when it is shown, else the deepest folder on its path, else "..".
    ListView list = main.obtainListView();
    Intent play = null;
    // At most 100 clicks, so a list that never reaches the ROM ends in the error below instead of
    // looping.
    for (int step = 0; step < 100 && play == null; step++) {
      int choice = -1;
      for (int i = 0; i < list.getCount(); i++) {
        File file = main.getFile(i);
        if (file.equals(rom)) {
          choice = i;
          break;
        }
        // Example: for ROM /x/y/g.gba, entries /x and /x/y both match and the longer /x/y is
        // chosen; the added separator keeps /x/yz from matching /x/y.
        if (rom.getPath().startsWith(file.getPath() + File.separator)
            && (choice < 0 || file.getPath().length() > main.getFile(choice).getPath().length())) {
          choice = i;
        }
      }
      if (choice < 0) {
        choice = 0;
      }
      list.performItemClick(null, choice, choice);
      shadowOf(Looper.getMainLooper()).idle();
      // A click that starts no activity leaves play null, so the next pass reads the list again;
      // the first started intent ends the loop and is handed unchanged to EmulatorActivity.
      play = shadowOf(main).getNextStartedActivity();
    }
    if (play == null) {
      throw new AssertionError("the ROM list never showed " + rom);
    }

    ActivityController<EmulatorActivity> game =
        Robolectric.buildActivity(EmulatorActivity.class, play).setup().windowFocusChanged(true);
    // Either condition ends the wait; a finishing screen is told apart from a loaded console just
    // below.
    Games.waitFor(() -> Link.getInstance().currentConsole != null || game.get().isFinishing());
    if (game.get().isFinishing()) {
      throw new AssertionError("the game screen closed: " + rom + " is not a ROM the core reads");
    }
    Games.attachSurface(game.get(), 800, 480);
    // One second of wall-clock time, not looper time, for frames to run before the shot.
    Thread.sleep(1000);

    // target/sdcard keeps shots of earlier runs, so the listing before the shot tells the new file
    // from the old; listFiles gives null when the folder does not exist yet.
    File[] before = AppDirs.getScreenshotDir().listFiles();
    game.get().onChoose(R.id.menu_screenshot);
    for (File shot : AppDirs.getScreenshotDir().listFiles()) {
      // File.equals compares paths, so a shot counts as new when its path was not in the earlier
      // listing.
      if (before == null || !java.util.Arrays.asList(before).contains(shot)) {
        System.out.println("Screenshot: " + shot.getAbsolutePath());
      }
    }
    Games.finish(game);
  }
}
