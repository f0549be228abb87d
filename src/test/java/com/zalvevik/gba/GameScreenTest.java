/*
 * Drives the game screen end to end under Robolectric: each test writes a ROM with Games, starts
 * EmulatorActivity on it, acts through the key menu or the slot screen, and then checks toasts,
 * dialogs, screenshots, slot files and the console held by the Link singleton. The helpers chain
 * into each other: choose opens the menu with the menu key and returns the SaveSlotsActivity
 * intent that the click started, pickSlot runs that screen and feeds its result back as the game's
 * activity result, and state reads the live console's bytes to compare with saved files. Every
 * test closes its screen through Games.finish in a finally block, so the shared Link holds no
 * console for the next test.
 */
package com.zalvevik.gba;

import static com.zalvevik.gba.Games.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.ListView;

import com.zalvevik.gbafree.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The game screen: opening a ROM, the game menu and the state slots. */
@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {

  @Test
  public void openedRomRunsFramesThatReachTheScreen() throws Exception {
    ActivityController<EmulatorActivity> game =
        Games.start(Games.writeRom(Games.romDir(), "run.gba", "RUNE"));
    try {
      EmulatorActivity activity = game.get();
      assertFalse(activity.isFinishing());
      // The ROM name is the file name without its extension, so "run.gba" gives "run", the prefix
      // that screenshots and slot files carry.
      assertEquals("run", Link.getInstance().currentConsole.getRomName());
      // Each poll takes a new screenshot through the menu action; a non-black one shows that
      // emulated frames got as far as the picture the screen saves.
      Games.waitFor(() -> !isBlack(screenshot(activity, "run")));
    } finally {
      Games.finish(game);
    }
  }

  @Test
  public void badRomFinishesAndBadBiosStillLoadsTheGame() throws Exception {
    Games.romDir().mkdirs();
    File notRom = new File(Games.romDir(), "notes.gba");
    // Unlike writeRom's output, 300 zero bytes are refused: the activity finishes at once and
    // toasts the failure.
    Files.write(notRom.toPath(), new byte[300]);
    ActivityController<EmulatorActivity> game = Games.start(notRom);
    try {
      assertTrue(game.get().isFinishing());
      assertEquals(text(R.string.load_rom_failed), ShadowToast.getTextOfLatestToast());
    } finally {
      Games.finish(game);
    }

    // Clears the load failure toast, so the check after the next start sees only toasts from that
    // start.
    ShadowToast.reset();
    File bios = new File(Games.romDir(), "bios.bin");
    // A 16384-byte BIOS file of zeros is accepted: with useBios on, the game starts and shows no
    // toast at all.
    Files.write(bios.toPath(), new byte[16384]);
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
        .putBoolean("useBios", true).putString("biosFile", bios.getPath()).commit();
    File rom = Games.writeRom(Games.romDir(), "bios.gba", "BIOS");
    game = Games.start(rom);
    try {
      assertNull(ShadowToast.getLatestToast());
    } finally {
      Games.finish(game);
    }

    // With biosFile pointing at a path that does not exist, the BIOS load fails, yet the game
    // still starts with a console and only a toast reports the failure.
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
        .putString("biosFile", bios.getPath() + ".missing").commit();
    game = Games.start(rom);
    try {
      assertEquals(text(R.string.load_bios_failed), ShadowToast.getTextOfLatestToast());
      assertFalse(game.get().isFinishing());
      assertNotNull(Link.getInstance().currentConsole);
    } finally {
      Games.finish(game);
    }
  }

  @Test
  public void menuKeyOpensTheGameMenu() throws Exception {
    ActivityController<EmulatorActivity> game =
        Games.start(Games.writeRom(Games.romDir(), "menu.gba", "MENU"));
    try {
      // back opens the menu only when the on-screen keypad offers no menu button of its own
      press(game.get(), KeyEvent.KEYCODE_BACK);
      assertNull(ShadowDialog.getLatestDialog());
      AlertDialog menu = openMenu(game.get());
      // The menu lists its ten entries in this fixed order; fast forward sits at index 2, which
      // the click below relies on.
      assertEquals(Arrays.asList(text(R.string.load_state), text(R.string.save_state),
          text(R.string.fast_forward), text(R.string.cheats), text(R.string.settings),
          text(R.string.link_remote), text(R.string.link_local), text(R.string.screenshot),
          text(R.string.reset_game), text(R.string.close)), labels(menu));
      // a choice reaches the game: fast forward turns on and the menu then offers to stop it
      shadowOf(menu).clickOnItem(2);
      // Reopening shows the toggled label, so the click changed game state and the menu is rebuilt
      // each time it opens.
      assertTrue(labels(openMenu(game.get())).contains(text(R.string.no_fast_forward)));
    } finally {
      Games.finish(game);
    }
  }

  @Test
  public void quickSaveSlotSavesAndLoadsAfterTheAd() throws Exception {
    ActivityController<EmulatorActivity> game =
        Games.start(Games.writeRom(Games.romDir(), "quick.gba", "QUIK"));
    try {
      EmulatorActivity activity = game.get();
      // Waits for a drawn frame first, so the slot thumbnail below is not taken from a blank
      // screen.
      Games.waitFor(() -> !isBlack(screenshot(activity, "quick")));
      Intent slots = choose(activity, R.string.save_state);
      assertTrue(slots.getBooleanExtra("saveMode", false));
      // The save screen offers all ten slots, whether or not they hold a state.
      assertEquals(10, pickSlot(activity, slots, 0));
      File state = SaveSlotsActivity.slotFile("quick", 0);
      assertTrue(state.exists());
      // The thumbnail is stored next to the state, at the same path plus ".png".
      Bitmap thumb = BitmapFactory.decodeFile(state.getPath() + ".png");
      assertFalse(isBlack(thumb));

      // the game runs on, then the state is loaded back while the slot screen covers the game
      byte[] saved = Files.readAllBytes(state.toPath());
      // Waits until the running console's state no longer equals the file, so a later match can
      // only come from loading it.
      Games.waitFor(() -> !Arrays.equals(saved, state()));
      slots = choose(activity, R.string.load_state);
      // The game activity is paused as it would be under the slot screen; the load must still
      // happen in that case.
      game.pause();
      // The load screen lists only saved slots, which here is just slot 0.
      assertEquals(1, pickSlot(activity, slots, 0));
      // The load waits behind an ad-loading dialog; until the main looper runs, the console still
      // holds its newer state.
      Dialog wait = ShadowDialog.getLatestDialog();
      assertTrue(wait.isShowing());
      assertEquals(text(R.string.buy_full_ads_loading), message(wait));
      assertFalse(Arrays.equals(saved, state()));
      // Running the main looper dismisses the dialog and applies the load, after which the live
      // state equals the saved bytes exactly.
      shadowOf(Looper.getMainLooper()).idle();
      assertFalse(wait.isShowing());
      assertArrayEquals(saved, state());
      game.resume();
    } finally {
      Games.finish(game);
    }
  }

  @Test
  public void otherSlotsNeedTheFullVersionAndForeignStatesAreRefused() throws Exception {
    File rom = Games.writeRom(Games.romDir(), "swap.gba", "SWPA");
    ActivityController<EmulatorActivity> game = Games.start(rom);
    try {
      EmulatorActivity activity = game.get();
      // Saving to slot 3 succeeds and writes its file, but a full version prompt follows.
      assertEquals(10, pickSlot(activity, choose(activity, R.string.save_state), 3));
      assertTrue(SaveSlotsActivity.slotFile("swap", 3).exists());
      Dialog paid = ShadowDialog.getLatestDialog();
      assertEquals(text(R.string.buy_full_load_state), message(paid));
      // Slot 0 is saved too, so the load screen now has two rows.
      pickSlot(activity, choose(activity, R.string.save_state), 0);

      // the load screen lists both; slot 3 only offers the full version
      assertEquals(2, pickSlot(activity, choose(activity, R.string.load_state), 3));
      // The prompt after picking slot 3 is a new dialog, not the one left over from saving.
      assertNotSame(paid, ShadowDialog.getLatestDialog());
      assertEquals(text(R.string.buy_full_load_state), message(ShadowDialog.getLatestDialog()));

      // delete slot 3 from the load screen's context menu
      SaveSlotsActivity slots = Robolectric.buildActivity(SaveSlotsActivity.class,
          choose(activity, R.string.load_state)).setup().get();
      ListView list = slots.getListView();
      // Row 1 is slot 3, because slot 0 comes first; a long click opens its context menu, and item
      // 0 there deletes both the state and its thumbnail.
      list.getChildAt(1).performLongClick();
      shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
      assertFalse(SaveSlotsActivity.slotFile("swap", 3).exists());
      assertFalse(new File(SaveSlotsActivity.slotFile("swap", 3).getPath() + ".png").exists());
      // The same ListView now holds one row, so deleting refreshes the list in place.
      assertEquals(1, list.getCount());
    } finally {
      Games.finish(game);
    }

    // another dump under the same file name: its quick save belongs to another game
    Games.writeRom(Games.romDir(), "swap.gba", "SWPB");
    // Only the four code bytes differ from the first write, yet the rewritten file at the same
    // path counts as a different game, and slot 0's state is refused.
    game = Games.start(rom);
    try {
      pickSlot(game.get(), choose(game.get(), R.string.load_state), 0);
      // The refusal toast appears only after the main looper has run.
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals(text(R.string.savestate_error_rom_mismatch), ShadowToast.getTextOfLatestToast());
    } finally {
      Games.finish(game);
    }
  }

  /**
   * Runs the main looper after the key, so any dialog the key posts is already showing when
   * callers look for it.
   */
  private static void press(EmulatorActivity activity, int key) {
    Games.press(activity, key);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Opens the game menu with the menu key, as mapped by default. */
  private static AlertDialog openMenu(EmulatorActivity activity) {
    press(activity, KeyEvent.KEYCODE_MENU);
    // Returns the newest dialog Robolectric has seen; callers rely on the menu key having opened
    // it.
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  private static List<String> labels(AlertDialog dialog) {
    // Reads the shown labels from the dialog's list, one toString per row, in order.
    List<String> labels = new ArrayList<>();
    ListView list = dialog.getListView();
    for (int i = 0; i < list.getCount(); i++) {
      labels.add(list.getItemAtPosition(i).toString());
    }
    return labels;
  }

  /** Picks a game menu entry by its label and returns the slot screen intent it starts. */
  private static Intent choose(EmulatorActivity activity, int label) {
    AlertDialog menu = openMenu(activity);
    // Clicks the row whose text equals the label's string, so callers pick entries by resource id
    // rather than by position.
    shadowOf(menu).clickOnItem(labels(menu).indexOf(text(label)));
    // getNextStartedActivity takes the intent off Robolectric's queue, so each call consumes
    // exactly the slot screen that its click started.
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(SaveSlotsActivity.class.getName(), intent.getComponent().getClassName());
    // The intent carries the current console's ROM name, the same name that
    // SaveSlotsActivity.slotFile is keyed by.
    assertEquals(activity.sharedLink.currentConsole.getRomName(), intent.getStringExtra("romName"));
    return intent;
  }

  /** Clicks the row of a slot on the slot screen, hands its result back, returns the row count. */
  private static int pickSlot(EmulatorActivity activity, Intent intent, int slot) {
    SaveSlotsActivity slots =
        Robolectric.buildActivity(SaveSlotsActivity.class, intent).setup().get();
    ListView list = slots.getListView();
    int position = 0;
    // Item ids are slot numbers, so the row is found by its id even on the load screen, where only
    // saved slots are listed and positions differ from slot numbers.
    while (list.getItemIdAtPosition(position) != slot) {
      position++;
    }
    // Clicking a row finishes the slot screen; because the two activities are built separately,
    // the test hands the result code and intent to the game itself through receiveResult.
    list.performItemClick(null, position, slot);
    assertTrue(slots.isFinishing());
    ShadowActivity shadow = shadowOf(slots);
    shadowOf(activity).receiveResult(intent, shadow.getResultCode(), shadow.getResultIntent());
    // The row count is ten on the save screen and one per saved slot on the load screen.
    return list.getCount();
  }

  private static Bitmap screenshot(EmulatorActivity activity, String romName) {
    // Empties the directory first, so the single file found afterwards is the one this call made.
    for (File file : AppDirs.getScreenshotDir().listFiles()) {
      file.delete();
    }
    // The file exists as soon as onChoose returns, which the checks below depend on.
    activity.onChoose(R.id.menu_screenshot);
    File[] shots = AppDirs.getScreenshotDir().listFiles();
    assertEquals(1, shots.length);
    assertTrue(shots[0].getName().startsWith(romName + "_"));
    return BitmapFactory.decodeFile(shots[0].getPath());
  }

  private static boolean isBlack(Bitmap bitmap) {
    // Samples every eighth pixel in each direction; a 240x160 image therefore costs 30 by 20
    // reads.
    for (int y = 0; y < bitmap.getHeight(); y += 8) {
      for (int x = 0; x < bitmap.getWidth(); x += 8) {
        // The mask drops the alpha bits, so any set RGB bit counts as not black.
        if ((bitmap.getPixel(x, y) & 0xffffff) != 0) {
          return false;
        }
      }
    }
    return true;
  }

  private static byte[] state() {
    // Serializes the live console's state into bytes, the same form that the slot files are
    // compared with.
    return Link.getInstance().currentConsole.saveStateToMemory();
  }

  private static String message(Dialog dialog) {
    // Casts to AlertDialog, so only alert dialogs may be passed in.
    return shadowOf((AlertDialog) dialog).getMessage().toString();
  }
}
