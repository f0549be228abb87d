/*
 * Robolectric tests of the cheats list screen and the cheat editor, run against a game opened on a
 * generated ROM whose .cht file is written into the cheat directory beforehand. openCheats reaches
 * the list the way a user does, through the game's menu. It keeps the game controller in a field
 * so that closeGame can finish it after each test. saveCheat and fill drive the editor row by row,
 * while message and click read or answer the latest dialog and idle the main looper so posted work
 * runs before assertions.
 */
package com.zalvevik.gba;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.zalvevik.gbafree.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CheatsTest {

  /**
   * Two cheats: a named raw cheat of two codes with no enabled attribute, and an unnamed cb cheat
   * marked disabled. The list shows the second cheat by its code and checks only the first.
   */
  private static final String TWO_CHEATS =
      "<cheats><cheat type=\"raw\" name=\"Lives\"><code>02000000 12</code>"
      + "<code>02000001 34</code></cheat>"
      + "<cheat type=\"cb\" enabled=\"false\"><code>12345678 90AB</code></cheat></cheats>";

  /**
   * Set by openCheats; it stays null in tests that never open a game, and closeGame skips it then.
   */
  private ActivityController<EmulatorActivity> game;

  @After
  public void closeGame() {
    if (game != null) {
      Games.finish(game);
    }
  }

  @Test
  public void listShowsCheatsChecksThemOnAndSavesOnStop() throws Exception {
    ActivityController<CheatsActivity> screen = openCheats("toggle", TWO_CHEATS);
    ListView list = screen.get().obtainListView();
    assertEquals(2, list.getCount());
    assertEquals("Lives", list.getItemAtPosition(0).toString());
    assertEquals("12345678 90AB", list.getItemAtPosition(1).toString());
    assertTrue(list.isItemChecked(0));
    assertFalse(list.isItemChecked(1));

    // Toggles both rows, so the first cheat ends disabled and the second enabled in the running
    // console's CheatManager before anything is saved.
    list.performItemClick(null, 1, 1);
    list.performItemClick(null, 0, 0);
    CheatManager cheats = Link.getInstance().currentConsole.getCheats();
    assertTrue(cheats.hasConsoles());
    assertFalse(cheats.getCheats().get(0).enabled);
    assertTrue(cheats.getCheats().get(1).enabled);

    // Stopping the screen writes the file. A fresh CheatManager for the same name reads it back
    // with both codes of the first cheat intact.
    screen.pause().stop();
    List<CheatManager.Cheat> saved = new CheatManager("toggle").getCheats();
    assertArrayEquals(new String[] {"02000000 12", "02000001 34"}, saved.get(0).codes);
    assertFalse(saved.get(0).enabled);
    assertTrue(saved.get(1).enabled);
  }

  @Test
  public void disabledCheatsWarningTurnsThemBackOn() throws Exception {
    SharedPreferences prefs =
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    // commit writes synchronously, so the setting is already off when the game opens.
    prefs.edit().putBoolean("enableCheats", false).commit();
    openCheats("warn", TWO_CHEATS);
    CheatManager cheats = Link.getInstance().currentConsole.getCheats();
    // With cheats off, the manager starts without consoles; the warning's positive button both
    // turns the setting on and attaches the manager.
    assertFalse(cheats.hasConsoles());

    assertEquals(RuntimeEnvironment.getApplication().getString(R.string.cheats_disabled_warning),
        message());
    click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
    assertTrue(prefs.getBoolean("enableCheats", false));
    assertTrue(cheats.hasConsoles());
  }

  @Test
  public void newCheatIsAddedEnabled() throws Exception {
    ActivityController<CheatsActivity> screen = openCheats("add", TWO_CHEATS);
    ShadowActivity shadow = shadowOf(screen.get());
    shadow.clickMenuItem(R.id.menu_new_cheat);
    Intent request = shadow.getNextStartedActivity();

    // The type row is left untouched, and the 12-digit code comes back as type cb, uppercased and
    // split 8 + 4.
    Intent result = saveCheat(request, null, "Money", "12345678 90ab");
    shadow.receiveResult(request, Activity.RESULT_OK, result);
    ListView list = screen.get().obtainListView();
    assertEquals(3, list.getCount());
    assertEquals("Money", list.getItemAtPosition(2).toString());
    assertTrue(list.isItemChecked(2));
    CheatManager.Cheat cheat = Link.getInstance().currentConsole.getCheats().getCheats().get(2);
    assertTrue(cheat.enabled);
    assertEquals("cb", cheat.type);
    assertArrayEquals(new String[] {"12345678 90AB"}, cheat.codes);
  }

  @Test
  public void codesAreNormalisedAndBadOnesRefused() throws Exception {
    // A bare editor intent carries no cheat, so each save starts from an empty editor.
    Intent request = new Intent(RuntimeEnvironment.getApplication(), EditCheatActivity.class);
    String[][] cases = {
        // type chosen, code typed, type returned, code returned
        {"auto", "0200000012", "raw", "02000000 12"},
        {"auto", "02000000 ab", "raw", "02000000 AB"},
        {"raw", "02000000:abcd", "raw", "02000000 ABCD"},
        {"auto", "0123456789abcdef", "gs3", "01234567 89ABCDEF"},
        {"gs1", "01234567 89abcdef", "gs1", "01234567 89ABCDEF"},
        {"cb", "1234567890ab", "cb", "12345678 90AB"},
    };
    for (String[] c : cases) {
      // A null name leaves that row alone, and the typed code serves as the assertion message so a
      // failing case names itself.
      Intent result = saveCheat(request, c[0], null, c[1]);
      assertEquals(c[1], c[2], result.getStringExtra("cheatType"));
      assertArrayEquals(c[1], new String[] {c[3]}, result.getStringArrayExtra("cheatCode"));
    }

    String invalid = RuntimeEnvironment.getApplication().getString(R.string.cheat_code_invalid);
    // Refused inputs: empty, non-hex, a G among the digits, a gs1 code with a short second half, a
    // cb code that is too long, and a code row never filled.
    String[][] bad = {{"auto", ""}, {"auto", "xyz"}, {"raw", "0200000G12"},
        {"gs1", "01234567 89ab"}, {"cb", "1234567890abcdef"}, {"auto", null}};
    for (String[] c : bad) {
      assertNull(c[1], saveCheat(request, c[0], "Name", c[1]));
      assertEquals(invalid, message());
    }

    // A two-line code is turned down with the buy_full_cheats message rather than the invalid-code
    // one.
    assertNull(saveCheat(request, "raw", null, "02000000 12\n02000001 34"));
    assertEquals(RuntimeEnvironment.getApplication().getString(R.string.buy_full_cheats),
        message());
  }

  @Test
  public void cheatIsEditedAndDeletedFromContextMenu() throws Exception {
    ActivityController<CheatsActivity> screen = openCheats("edit", TWO_CHEATS);
    ListView list = screen.get().obtainListView();
    ShadowActivity shadow = shadowOf(screen.get());

    contextMenu(list, 1, R.string.edit_cheat);
    Intent request = shadow.getNextStartedActivity();
    // The editor request carries the chosen cheat's current type. The cheat is then changed to gs1
    // with a lowercase code, which comes back uppercased.
    assertEquals("cb", request.getStringExtra("cheatType"));
    Intent result = saveCheat(request, "gs1", "Health", "abcdef01 23456789");
    shadow.receiveResult(request, Activity.RESULT_OK, result);
    CheatManager.Cheat cheat = Link.getInstance().currentConsole.getCheats().getCheats().get(1);
    assertEquals("Health", list.getItemAtPosition(1).toString());
    assertEquals("gs1", cheat.type);
    assertArrayEquals(new String[] {"ABCDEF01 23456789"}, cheat.codes);

    contextMenu(list, 0, R.string.delete);
    assertEquals(1, list.getCount());
    assertEquals("Health", list.getItemAtPosition(0).toString());
    // Deleting row 0 moves the edited cheat up. It stays unchecked because that cheat was loaded
    // disabled and the edit did not enable it.
    assertFalse(list.isItemChecked(0));

    screen.pause().stop();
    List<CheatManager.Cheat> saved = new CheatManager("edit").getCheats();
    assertEquals(1, saved.size());
    assertEquals("Health", saved.get(0).name);
    assertEquals("gs1", saved.get(0).type);
  }

  /** Opens the game on a ROM with the given .cht file, then the cheats screen from its menu. */
  private ActivityController<CheatsActivity> openCheats(String name, String cht) throws Exception {
    // The ROM and the .cht file share the base name, which is what ties these cheats to this game.
    File rom = Games.writeRom(Games.romDir(), name + ".gba", "CHTS");
    FileOutputStream out = new FileOutputStream(new File(AppDirs.getCheatDir(), name + ".cht"));
    out.write(cht.getBytes("UTF-8"));
    out.close();
    game = Games.start(rom);
    game.get().onChoose(R.id.menu_cheats);
    // The game's menu starts the cheats screen through an intent, which is replayed here to build
    // the activity.
    Intent intent = shadowOf(game.get()).getNextStartedActivity();
    return Robolectric.buildActivity(CheatsActivity.class, intent).setup();
  }

  /**
   * Fills in the cheat editor as the user does (a null field is left alone) and saves it from its
   * menu. Returns the result, or null when the editor stays open.
   */
  private static Intent saveCheat(Intent request, String type, String name, String code) {
    EditCheatActivity editor =
        Robolectric.buildActivity(EditCheatActivity.class, request).setup().get();
    fill(editor, 0, type);
    fill(editor, 1, name);
    fill(editor, 2, code);
    shadowOf(editor).clickMenuItem(R.id.menu_save);
    // Save rejects bad input by leaving the editor open, so an editor that is not finishing means
    // rejection.
    if (!editor.isFinishing()) {
      return null;
    }
    assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
    return shadowOf(editor).getResultIntent();
  }

  /** Taps a row of the editor (type, name, code) and answers its dialog, unless value is null. */
  private static void fill(EditCheatActivity editor, int row, String value) {
    if (value == null) {
      return;
    }
    // Rows follow the preference order: 0 is type, 1 is name, 2 is code.
    editor.getListView().performItemClick(null, row, row);
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    if (row == 0) {
      // The value is turned into its index in the type list, so the dialog row holding that value
      // is clicked.
      int i = ((ListPreference) editor.findPreference("cheatType")).findIndexOfValue(value);
      dialog.getListView().performItemClick(null, i, i);
      // The list closes itself by a runnable posted to its window, which Robolectric never runs.
      dialog.dismiss();
    } else {
      ((EditTextPreference) editor.getPreferenceScreen().getPreference(row)).getEditText()
          .setText(value);
      // The positive button stores the typed text into the preference.
      click(dialog, DialogInterface.BUTTON_POSITIVE);
    }
  }

  /** Long-presses a row and picks an entry of the context menu that opens. */
  private static void contextMenu(ListView list, int position, int title) {
    list.showContextMenuForChild(list.getChildAt(position));
    AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
    ListView items = menu.getListView();
    String wanted = list.getContext().getString(title);
    // Every entry whose text matches the looked-up title is clicked.
    for (int i = 0; i < items.getCount(); i++) {
      if (wanted.equals(items.getItemAtPosition(i).toString())) {
        items.performItemClick(null, i, i);
      }
    }
    // Idling runs work that the menu choice posted, such as starting the editor or updating the
    // list.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static String message() {
    return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
  }

  private static void click(AlertDialog dialog, int button) {
    // The following idle lets the button's posted effects finish before the caller asserts.
    dialog.getButton(button).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }
}
