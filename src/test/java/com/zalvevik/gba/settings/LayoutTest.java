/*
 * Exercises the layout profile list and the layout editor by sending the same taps, long-presses,
 * menu key presses and dialog answers a user would, then reads the results from item bounds,
 * shared preferences and files. The helpers idle the main looper before reading
 * ShadowDialog.getLatestDialog, which returns only the newest dialog, so each helper must be
 * called right after the action that opens its dialog. Coordinates are pixels in the editor's 320
 * by 470 item view, and every expected Rect is worked from them. The editor test ends by reading
 * the saved file back through ConfiguredVideoLayout, then deletes it.
 */
package com.zalvevik.gba.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zalvevik.gba.AppDirs;
import com.zalvevik.gba.controls.ConfiguredVideoLayout;
import com.zalvevik.gba.controls.ControlScale;
import com.zalvevik.gba.platform.PlatformCompat;
import com.zalvevik.gbafree.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Map;

/** Layout profiles and the layout editor. */
@RunWith(RobolectricTestRunner.class)
public class LayoutTest {

  /**
   * Idles first so a dialog opened by posted work is the one returned; the cast fails if the
   * newest dialog is not an AlertDialog.
   */
  private static AlertDialog dialog() {
    shadowOf(Looper.getMainLooper()).idle();
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  /**
   * Down, move and up with zero event times; equal start and end points make a tap, which selects
   * the item under it.
   */
  private static void drag(ItemEditorView view, int x, int y, int toX, int toY) {
    view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, toX, toY, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, toX, toY, 0));
  }

  /** Long-presses the item at x, y and picks an entry of its context menu. */
  private static void itemAction(ItemEditorView view, int x, int y, int index) {
    // The tap selects the item, so the context menu that follows belongs to it; swapping the two
    // steps would act on whatever was selected before.
    drag(view, x, y, x, y);
    view.showContextMenu();
    shadowOf(dialog()).clickOnItem(index);
  }

  /** Opens the editor's menu (the menu key) and picks an entry. */
  private static void menu(LayoutEditor editor, int index) {
    editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
    shadowOf(dialog()).clickOnItem(index);
  }

  /** Picks a menu entry that asks first, and answers yes. */
  private static void confirmedMenu(LayoutEditor editor, int index) {
    menu(editor, index);
    // Idling after the click lets the confirmed action finish before the caller reads bounds.
    dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The item view that fills the editor. */
  private static ItemEditorView itemView(LayoutEditor editor) {
    // Relies on the item view being the first child of the content frame; the cast fails
    // otherwise.
    return (ItemEditorView) ((ViewGroup) editor.findViewById(android.R.id.content)).getChildAt(0);
  }

  /**
   * Null when no item has the tag, which is how the tests tell that a control was removed.
   */
  private static Rect bounds(ItemEditorView view, String tag) {
    for (ItemEditorView.Item item : view.getAllItems()) {
      if (tag.equals(item.getTag())) {
        return item.getBounds();
      }
    }
    return null;
  }

  @Test
  public void layoutProfilesListSelectEditAndDelete() throws Exception {
    SharedPreferences prefs =
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    LayoutsActivity activity = Robolectric.buildActivity(LayoutsActivity.class).setup().get();
    ListView list = activity.obtainListView();
    // Preferences and files start empty for each test, so only the Default profile exists and it
    // is checked.
    assertEquals(1, list.getCount());
    assertEquals("Default", list.getItemAtPosition(0));
    assertEquals(0, list.getCheckedItemPosition());

    shadowOf(activity).clickMenuItem(R.id.menu_new_profile);
    // In this free build the new-profile entry shows the buy dialog instead of asking for a name,
    // which is why the second profile is added directly below.
    assertEquals(activity.getString(R.string.buy_full_layouts),
        shadowOf(dialog()).getMessage());

    shadowOf(activity).clickMenuItem(R.id.menu_edit_profile);
    Intent edit = shadowOf(activity).getNextStartedActivity();
    assertEquals(LayoutEditor.class.getName(), edit.getComponent().getClassName());
    assertEquals("Default", edit.getStringExtra("profile-name"));

    // A second profile, as the full version's new-profile dialog adds it: selected and edited.
    activity.addProfile("Other");
    // Each row click stores that profile's name under layoutProfile, checked after every click.
    list.performItemClick(null, 0, 0);
    assertEquals("Default", prefs.getString("layoutProfile", null));
    list.performItemClick(null, 1, 1);
    assertEquals("Other", prefs.getString("layoutProfile", null));

    File dir = AppDirs.getLayoutDir();
    // Deleting Other must remove only its own files: Other-WxH.xml with or without -kbopen. Other2
    // is another profile, Default is not selected, and Other-notes has no size, so those three
    // survive.
    String[] names = {"Other-800x480.xml", "Other-480x800-kbopen.xml", "Other2-800x480.xml",
        "Default-800x480.xml", "Other-notes.xml"};
    for (String name : names) {
      new File(dir, name).createNewFile();
    }
    shadowOf(activity).clickMenuItem(R.id.menu_delete_profile);
    assertFalse(new File(dir, names[0]).exists());
    assertFalse(new File(dir, names[1]).exists());
    for (int i = 2; i < names.length; i++) {
      // assertTrue on delete both proves the file survived and empties the folder for the next
      // test.
      assertTrue(new File(dir, names[i]).delete());
    }
    assertEquals(1, list.getCount());
    // With Other gone the list holds only Default again and the selection falls back to it.
    assertEquals("Default", prefs.getString("layoutProfile", null));
  }

  @Test
  public void layoutEditorEditsAndSavesTheLayout() throws Exception {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), LayoutEditor.class)
        .putExtra("profile-name", "edited");
    ActivityController<LayoutEditor> controller =
        Robolectric.buildActivity(LayoutEditor.class, intent).setup();
    LayoutEditor editor = controller.get();
    ItemEditorView view = itemView(editor);
    // The 320x470 view opens with the default layout. Remove L, then reset the defaults: L is back.
    itemAction(view, 32, 229, 0);
    assertNull(bounds(view, "tl"));
    // Entry 1 of the editor menu is the reset, which asks before acting.
    confirmedMenu(editor, 1);
    assertEquals(new Rect(0, 213, 64, 245), bounds(view, "tl"));

    // Move the d-pad (snapped to the 8 px grid), then pull its resize handle 32 px right.
    drag(view, 64, 400, 104, 300);
    assertEquals(new Rect(40, 240, 168, 368), bounds(view, "dpad"));
    // The handle sits just outside the top-right corner, at 168 + 8, 240 - 8; pulling it 32 right
    // grows the square to 160, so the top rises from 240 to 208 while left and bottom stay.
    drag(view, 176, 232, 208, 232);
    assertEquals(new Rect(40, 208, 200, 368), bounds(view, "dpad"));

    // Add A from the menu: centred at its sheet size.
    menu(editor, 0);
    AlertDialog add = dialog();
    int a = 0;
    // The add dialog is searched for the entry "a", so the test does not depend on its position in
    // the list.
    while (!"a".equals(add.getListView().getItemAtPosition(a))) {
      a++;
    }
    shadowOf(add).clickOnItem(a);
    // A 64 px square centred in the view: (320 - 64) / 2 = 128 and (470 - 64) / 2 = 203.
    assertEquals(new Rect(128, 203, 192, 267), bounds(view, "a"));

    // The video: centred, full screen, aspect kept again, best scaling.
    itemAction(view, 160, 100, 1);
    // Centred with the full width: (470 - 213) / 2 = 128 with the fraction dropped.
    assertEquals(new Rect(0, 128, 320, 341), bounds(view, "video"));
    itemAction(view, 160, 200, 0);
    assertEquals(new Rect(0, 0, 320, 470), bounds(view, "video"));
    // After full screen the video covers the whole view, so a tap at 160,10 still hits it.
    itemAction(view, 160, 10, 3);
    assertEquals(new Rect(0, 128, 320, 341), bounds(view, "video"));
    itemAction(view, 160, 200, 2);
    // 240 by 160, centred: (320 - 240) / 2 = 40 and (470 - 160) / 2 = 155.
    assertEquals(new Rect(40, 155, 280, 315), bounds(view, "video"));

    // Closing the editor writes the file that the game screen's layout reads.
    menu(editor, 3);
    // The lifecycle is run all the way to destroy before the file is read, so the save has
    // happened whichever step makes it.
    controller.pause().stop().destroy();
    ConfiguredVideoLayout layout =
        new ConfiguredVideoLayout("edited", new ControlScale(RuntimeEnvironment.getApplication()));
    // The keyboard is hidden here; an open one has a layout file of its own.
    File file = layout.layoutFile(320, 470, true);
    // With the keyboard hidden the name has no -kbopen part, unlike Other-480x800-kbopen.xml
    // above.
    assertEquals("edited-320x470.xml", file.getName());
    Configuration keyboardOpen = new Configuration();
    keyboardOpen.hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_NO;
    keyboardOpen.navigationHidden = Configuration.NAVIGATIONHIDDEN_NO;
    // Checks only that an open hardware keyboard is not reported as hidden; the layout below is
    // still read for the hidden case.
    assertFalse(PlatformCompat.isHardKeyboardHidden(keyboardOpen));
    // Read before the delete on the next line, since the rectangles come from that file.
    Map<String, Rect> rects = layout.computeLayout(320, 470, true);
    file.delete();
    assertEquals(12, rects.size());
    assertEquals(new Rect(40, 155, 280, 315), rects.get("video"));
    assertEquals(new Rect(40, 208, 200, 368), rects.get("dpad"));
    assertEquals(new Rect(128, 203, 192, 267), rects.get("a"));
  }

  @Test
  public void controlsGoneByResetOrRemoveLeaveNoResizeHandle() throws Exception {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), LayoutEditor.class)
        .putExtra("profile-name", "handle");
    LayoutEditor editor = Robolectric.buildActivity(LayoutEditor.class, intent).setup().get();
    ItemEditorView view = itemView(editor);
    // Runs once with entry 1, the reset, and once with entry 2; both ask first, and neither may
    // leave a handle behind for the moved d-pad.
    for (int entry : new int[] {1, 2}) {
      // The d-pad moved up has its handle at 168,192, over the video.
      drag(view, 64, 400, 104, 270);
      // The handle is now at 168 + 8, 208 - 8, that is 176,200, the point tapped below.
      assertEquals(new Rect(40, 208, 168, 336), bounds(view, "dpad"));
      confirmedMenu(editor, entry);
      // With no stale handle left at 176,200, the tap falls on the video and makes it the current
      // item.
      drag(view, 176, 200, 176, 200);
      assertEquals("video", view.getCurrentItem().getTag());
      // Resets again so the next pass starts with the d-pad back at 64,400.
      confirmedMenu(editor, 1);
    }
  }
}
