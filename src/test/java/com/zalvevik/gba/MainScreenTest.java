/*
 * Drives the ROM list activity under Robolectric through its user paths: the first-start intro and
 * storage permission, folder browsing, launching or shortcutting a ROM, the long-press menu for
 * deleting and IPS patching, the settings entry and picking a second ROM for a local link. Tests
 * lay out files with Games.writeRom, store the remembered ROM through open, and then act only
 * through the private helpers. Each helper idles the main looper after acting, so posted work has
 * run before the assertions. The list is read back through shown as visible text, so ordering and
 * filtering are checked as the user sees them.
 */
package com.zalvevik.gba;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvevik.gba.settings.EmulatorSettings;
import com.zalvevik.gbafree.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Same preferences file and private mode (0) in which MainActivity keeps the remembered ROM
   * under lastGame; open writes it and pickingRomRemembersItAndPlaysIt reads it back.
   */
  private final SharedPreferences prefs = app.getSharedPreferences("MainActivity", 0);

  @Test
  public void firstStartShowsIntroAsksForStorageAndListsTheRoot() throws Exception {
    // External storage is pointed at a folder under the app's files directory, so the listing
    // starts from a tree this test fully controls.
    File root = new File(app.getFilesDir(), "sdcard");
    ShadowEnvironment.setExternalStorageDirectory(root.toPath());
    // One ROM in a subfolder, one at the root, and a text file that the list has to hide.
    Games.writeRom(new File(root, "sub"), "Inner.agb", "BINN");
    Games.writeRom(root, "Game.gba", "BGAM");
    new File(root, "notes.txt").createNewFile();
    // No lastGame is stored, so this is a first start: the intro dialog appears and no permission
    // has been asked for yet.
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    AlertDialog intro = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(intro.isShowing());
    assertNull(shadowOf(main).getLastRequestedPermission());

    // Accepting the intro triggers the storage request, and the list stays empty until the request
    // is granted.
    click(intro, DialogInterface.BUTTON_POSITIVE);
    assertArrayEquals(new String[] {READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE},
        shadowOf(main).getLastRequestedPermission().requestedPermissions);
    assertEquals(0, main.obtainListView().getCount());

    // Robolectric does not deliver a permission result on its own, so the grant is made on the
    // application and the callback is invoked by hand with request code 1.
    shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
    main.onRequestPermissionsResult(1, new String[] {READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE},
        new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
    // Position 0 is the parent entry, folders follow with a trailing slash, then ROMs; notes.txt
    // is left out. Picking position 1 enters sub/.
    assertEquals(Arrays.asList("..", "sub/", "Game.gba"), shown(main));
    pick(main, 1);
    assertEquals(Arrays.asList("..", "Inner.agb"), shown(main));
  }

  @Test
  public void pickingRomRemembersItAndPlaysIt() throws Exception {
    File old = Games.writeRom(Games.romDir(), "Old.gba", "BOLD");
    File game = Games.writeRom(Games.romDir(), "Game.gba", "BGAM");
    // With a remembered ROM the intro is skipped and the list opens in that ROM's folder, sorted
    // by name, so Game.gba sits at position 1 ahead of Old.gba.
    MainActivity main = open(Intent.ACTION_MAIN, old);
    assertNull(ShadowDialog.getLatestDialog());
    assertEquals(Arrays.asList("..", "Game.gba", "Old.gba"), shown(main));

    pick(main, 1);
    // The pick overwrites the remembered path with the new ROM and then starts the emulator with
    // an ACTION_VIEW intent for the ROM's file URI.
    assertEquals(game.getAbsolutePath(), prefs.getString("lastGame", null));
    Intent play = shadowOf(main).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, play.getAction());
    assertEquals(Uri.fromFile(game), play.getData());
    assertEquals(EmulatorActivity.class.getName(), play.getComponent().getClassName());
  }

  @Test
  public void shortcutModeReturnsNamedShortcut() throws Exception {
    File game = Games.writeRom(Games.romDir(), "Game.gba", "BGAM");
    // ACTION_CREATE_SHORTCUT makes a pick return a result instead of starting the emulator.
    MainActivity main = open(Intent.ACTION_CREATE_SHORTCUT, game);
    pick(main, 1);
    AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
    EditText name = rename.findViewById(R.id.name);
    // The name field is prefilled with the file name minus its extension.
    assertEquals("Game", name.getText().toString());
    name.setText("My game");
    click(rename, DialogInterface.BUTTON_POSITIVE);

    // Nothing is launched; the activity finishes with RESULT_OK and a result that carries the
    // edited name and the same play intent a normal pick would start.
    assertNull(shadowOf(main).getNextStartedActivity());
    assertTrue(main.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
    Intent result = shadowOf(main).getResultIntent();
    assertEquals("My game", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
    Intent play = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
    assertEquals(Intent.ACTION_VIEW, play.getAction());
    assertEquals(Uri.fromFile(game), play.getData());
  }

  @Test
  public void contextMenuDeletesRomsAndBatterySaves() throws Exception {
    File dir = Games.romDir();
    File game = Games.writeRom(dir, "Game.gba", "BGAM");
    File other = Games.writeRom(dir, "Other.gba", "BOTH");
    File save = AppDirs.getSaveDir();
    // Each ROM gets a .sav beside it, a .sav in the save folder and a .st1 state slot there.
    File[] gameSaves = saves(dir, save, "Game");
    File[] otherSaves = saves(dir, save, "Other");
    // After the parent entry, position 1 is Game.gba and position 2 is Other.gba.
    MainActivity main = open(Intent.ACTION_MAIN, game);

    // Deleting the battery save removes both .sav files but keeps the ROM and its .st1 state slot.
    contextItem(main, 2, R.id.delete_battery_save);
    assertTrue(other.exists());
    assertEquals(Arrays.asList(false, false, true), exist(otherSaves));

    // Deleting a ROM asks for confirmation first. With the delete-saves box left unchecked only
    // the ROM goes, and Game's files stay untouched.
    contextItem(main, 2, R.id.delete_rom);
    click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
    assertFalse(other.exists());
    assertTrue(otherSaves[2].exists());
    assertEquals(Arrays.asList(true, true, true), exist(gameSaves));

    // Ticking the box extends the deletion to both .sav files and the state slot. With both ROMs
    // gone, only the parent entry remains.
    contextItem(main, 1, R.id.delete_rom);
    AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
    ((CheckBox) confirm.findViewById(R.id.delete_saves)).setChecked(true);
    click(confirm, DialogInterface.BUTTON_POSITIVE);
    assertFalse(game.exists());
    assertEquals(Arrays.asList(false, false, false), exist(gameSaves));
    assertEquals(Arrays.asList(".."), shown(main));
  }

  @Test
  public void contextMenuPatchesRomWithIpsBesideIt() throws Exception {
    File dir = Games.romDir();
    File game = Games.writeRom(dir, "Game.gba", "BGAM");
    Games.writeRom(dir, "Bad.gba", "BBAD");
    Games.writeRom(dir, "None.gba", "BNON");
    // A 2-byte record at 0x10 and a run of four 9s at 0x20.
    write(new File(dir, "Game.ips"), "PATCH",
        new byte[] {0, 0, 0x10, 0, 2, 1, 2, 0, 0, 0x20, 0, 0, 0, 4, 9}, "EOF");
    // The header is spelled PACH rather than PATCH, which the patcher has to reject as an invalid
    // format.
    write(new File(dir, "Bad.ips"), "PACH", new byte[0], "EOF");
    MainActivity main = open(Intent.ACTION_MAIN, game);
    assertEquals(Arrays.asList("..", "Bad.gba", "Game.gba", "None.gba"), shown(main));

    // Patching reads Game.ips beside the ROM and writes a new file with " (patched)" before the
    // extension. The original is kept, so the list grows by one entry.
    contextItem(main, 2, R.id.patch_rom);
    assertEquals(Arrays.asList("..", "Bad.gba", "Game (patched).gba", "Game.gba", "None.gba"),
        shown(main));
    // The expected bytes are the unchanged ROM with both IPS records applied: bytes 1 and 2 at
    // 0x10 and 0x11, then the run record (size 0, count 4) filling 0x20 up to, but not including,
    // 0x24 with 9.
    byte[] expected = Files.readAllBytes(game.toPath());
    expected[0x10] = 1;
    expected[0x11] = 2;
    Arrays.fill(expected, 0x20, 0x24, (byte) 9);
    assertArrayEquals(expected, Files.readAllBytes(new File(dir, "Game (patched).gba").toPath()));

    // Position 4 is None.gba, which has no .ips beside it, so the error dialog names the missing
    // patch file.
    contextItem(main, 4, R.id.patch_rom);
    assertEquals(app.getString(R.string.patch_error_file_not_found, "None.ips"),
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    contextItem(main, 1, R.id.patch_rom);
    assertEquals(app.getString(R.string.patch_error_invalid_format),
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    // Neither failure writes a file, so the list still holds its five entries.
    assertEquals(5, shown(main).size());
  }

  @Test
  public void optionsMenuOpensSettings() throws Exception {
    MainActivity main = open(Intent.ACTION_MAIN, Games.writeRom(Games.romDir(), "Game.gba", "BGAM"));
    // The settings item is handled by starting EmulatorSettings.
    assertTrue(shadowOf(main).getOptionsMenu().performIdentifierAction(R.id.menu_settings, 0));
    assertEquals(EmulatorSettings.class.getName(),
        shadowOf(main).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void anotherGamePickedInBrowserOpensSecondConsole() throws Exception {
    File game = Games.writeRom(Games.romDir(), "Game.gba", "BGAM");
    File next = Games.writeRom(Games.romDir(), "Next.gba", "BNXT");
    // The finally block finishes this controller even when an assertion fails.
    ActivityController<EmulatorActivity> controller = Games.start(game);
    try {
      EmulatorActivity activity = controller.get();
      // Choosing the local link and then its neutral button asks for a second ROM through the file
      // browser, which is started for a result.
      activity.onChoose(R.id.menu_link_local);
      click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);
      Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
      assertEquals(FileBrowserActivity.class.getName(), request.getComponent().getClassName());

      // The browser is built from the exact intent the emulator sent, so its title and its
      // starting folder come from that request.
      FileBrowserActivity browser =
          Robolectric.buildActivity(FileBrowserActivity.class, request).setup().get();
      assertEquals(app.getString(R.string.load_rom), browser.getTitle().toString());
      assertEquals(Arrays.asList("..", "Game.gba", "Next.gba"), shown(browser));
      pick(browser, 2);
      assertTrue(browser.isFinishing());
      assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
      Intent result = shadowOf(browser).getResultIntent();
      assertEquals(Uri.fromFile(next), result.getData());

      // Handing the result back starts a second console on another thread, hence the polling wait
      // before checking that the current console runs Next.gba.
      shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
      Games.waitFor(() -> Link.getInstance().getConsoles().size() == 2);
      assertEquals(next, Link.getInstance().currentConsole.getRomFile());
    } finally {
      Games.finish(controller);
    }
  }

  /** Starts the ROM list with storage granted, in the folder of the remembered ROM. */
  private MainActivity open(String action, File lastGame) {
    // Storage is granted before setup so no permission request interrupts it, and commit writes
    // lastGame synchronously so onCreate already sees it.
    shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
    prefs.edit().putString("lastGame", lastGame.getPath()).commit();
    Intent intent = new Intent(action, null, app, MainActivity.class);
    return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
  }

  /** The list entries as the user reads them. */
  private static List<String> shown(FileBrowserActivity browser) {
    ListView list = browser.obtainListView();
    List<String> names = new ArrayList<>();
    for (int i = 0; i < list.getCount(); i++) {
      // Each row is rendered through the adapter with no recycled view, so the text is what the
      // row displays rather than the underlying item.
      names.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
    }
    return names;
  }

  private static void pick(FileBrowserActivity browser, int position) {
    // Clicks with no view and the position as id, then idles the main looper so any navigation or
    // launch posted by the click has run.
    browser.obtainListView().performItemClick(null, position, position);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Long-presses a list entry and picks an entry of its context menu. */
  private static void contextItem(MainActivity main, int position, int itemId) {
    ListView list = main.obtainListView();
    // Idling first lets the list lay out its rows, because getChildAt returns only rows that have
    // been laid out.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(list.showContextMenuForChild(list.getChildAt(position)));
    AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
    // The context menu shows as a list dialog. Each item's position is taken from this fixed
    // order, which has to match the order in the menu resource.
    int index = Arrays.asList(R.id.delete_rom, R.id.delete_battery_save, R.id.patch_rom)
        .indexOf(itemId);
    menu.getListView().performItemClick(null, index, index);
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static void click(AlertDialog dialog, int button) {
    // getButton needs a dialog that is already showing; idling afterwards runs whatever the click
    // posts, such as the next dialog.
    dialog.getButton(button).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static List<Boolean> exist(File[] files) {
    List<Boolean> result = new ArrayList<>();
    for (File file : files) {
      result.add(file.exists());
    }
    return result;
  }

  /** The battery saves beside the ROM and in the save folder, and a state slot. */
  private static File[] saves(File dir, File save, String name) throws Exception {
    // The files are created empty; the tests only check whether each one still exists.
    File[] files = {new File(dir, name + ".sav"), new File(save, name + ".sav"),
        new File(save, name + ".st1")};
    for (File file : files) {
      file.createNewFile();
    }
    return files;
  }

  private static void write(File file, String head, byte[] body, String tail) throws Exception {
    // The IPS file is laid out as an ASCII header, then the raw records, then an ASCII trailer.
    FileOutputStream out = new FileOutputStream(file);
    out.write(head.getBytes("US-ASCII"));
    out.write(body);
    out.write(tail.getBytes("US-ASCII"));
    out.close();
  }
}
