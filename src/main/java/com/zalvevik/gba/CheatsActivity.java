/*
 * Shows the current console's cheats as a multiple-choice list where a check mark means enabled.
 * Ticking a row updates the cheat manager. The context menu edits a cheat through
 * EditCheatActivity (request 2) or deletes it. The options menu or onNewCheat adds one (request
 * 1). onActivityResult applies what the editor sends back. Every change sets cheatsChanged, and
 * onStop saves the cheats only when that flag is set. The list's check states are positional, so
 * they are rebuilt from each cheat's enabled flag after a deletion shifts the rows.
 */
package com.zalvevik.gba;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zalvevik.gba.platform.BaseListFragment;
import com.zalvevik.gbafree.R;

public class CheatsActivity extends BaseListFragment {

  /**
   * Taken from the current console once, in the constructor, so the screen keeps working on that
   * console's cheats for its whole life.
   */
  private final CheatManager cheats;
  private ArrayAdapter<CheatManager.Cheat> cheatAdapter;
  /**
   * Dirty flag that lets onStop skip the save when nothing was toggled, added, edited or deleted.
   */
  private boolean cheatsChanged;

  public CheatsActivity() {
    super();
    cheats = Link.getInstance().currentConsole.getCheats();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.cheats);

    ListView lv = obtainListView();
    lv.setEmptyView(findViewById(R.id.empty));
    lv.setOnCreateContextMenuListener(this);
    lv.setItemsCanFocus(false);
    // Multiple-choice mode lets the list keep one check state per row, and that state stands for
    // the cheat's enabled flag.
    lv.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);

    cheatAdapter = new ArrayAdapter<CheatManager.Cheat>(
        this, android.R.layout.simple_list_item_multiple_choice, cheats.getCheats());
    applyAdapter(cheatAdapter);
    // The adapter does not set check marks, so they are copied from the cheats once the list is
    // filled.
    updateCheckMarks();

    // The warning dialog is only shown on a fresh start; after a configuration change the dialog
    // fragment is restored on its own, so a second copy is not stacked.
    if (savedInstanceState == null) {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
      if (!prefs.getBoolean("enableCheats", true)) {
        new CheatsDisabledDialog().show(getSupportFragmentManager(), null);
      }
    }
  }

  /**
   * Saving here, and not after every click, writes the cheat file at most once each time the
   * screen stops, and then clears the flag.
   */
  @Override
  protected void onStop() {
    super.onStop();

    if (cheatsChanged) {
      cheats.save();
      cheatsChanged = false;
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    MenuInflater mi = getMenuInflater();
    mi.inflate(R.menu.cheats, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    final int itemId = item.getItemId();
    if (itemId == R.id.menu_new_cheat) {
      onNewCheat(null);
    } else return super.onOptionsItemSelected(item);
    return true;
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    MenuInflater mi = getMenuInflater();
    mi.inflate(R.menu.cheats_context, menu);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

    final int itemId = item.getItemId();
    if (itemId == R.id.edit_cheat) {
      CheatManager.Cheat cheat = cheatAdapter.getItem(menuInfo.position);

      // The editor gets the row position back in its result so onActivityResult can replace the
      // cheat at that same index.
      Intent intent = new Intent(this, EditCheatActivity.class)
          .putExtra("cheatIndex", menuInfo.position)
          .putExtra("cheatType", cheat.type)
          .putExtra("cheatName", cheat.name)
          .putExtra("cheatCode", cheat.codes);

      startActivityForResult(intent, 2);
    } else if (itemId == R.id.delete_cheat) {
      // Removing a row shifts every later position up by one, so updateCheckMarks re-syncs the
      // check states from the cheats' enabled flags.
      cheats.removeCheat(menuInfo.position);
      cheatAdapter.notifyDataSetChanged();
      cheatsChanged = true;
      updateCheckMarks();
    } else return super.onContextItemSelected(item);
    return true;
  }

  /**
   * Only RESULT_OK is applied; a canceled editor changes nothing.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (resultCode) {
      default:
        return;
      case RESULT_OK:
        break;
    }

    // A new Cheat is built from the editor's extras in both cases, so an edit replaces the old
    // object rather than changing it in place.
    CheatManager.Cheat cheat = new CheatManager.Cheat();

    cheat.name = data.getStringExtra("cheatName");
    cheat.type = data.getStringExtra("cheatType");
    cheat.codes = data.getStringArrayExtra("cheatCode");

    switch (requestCode) {
      case 2: {
        int index = data.getIntExtra("cheatIndex", 0);
        cheats.updateCheat(index, cheat);
        break;
      }

      default:
        // Any request code other than 2, which in practice is 1 from onNewCheat, adds the cheat
        // already enabled.
        cheat.enabled = true;
        // Bit 0 of the result flags a ROM mismatch
        if ((cheats.addCheat(cheat) & 1) != 0) {
          showRomMismatchDialog();
        }
        break;
    }

    cheatAdapter.notifyDataSetChanged();
    cheatsChanged = true;

    // A new cheat is enabled, so the last row is checked to match it without rebuilding every
    // check mark.
    if (requestCode == 1) {
      obtainListView().setItemChecked(cheatAdapter.getCount() - 1, true);
    }
  }

  /**
   * In multiple-choice mode the list has already toggled the row before this callback, so
   * isItemChecked gives the new state to store.
   */
  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
    cheats.setCheatEnabled(position, l.isItemChecked(position));
    cheatsChanged = true;
  }

  /**
   * Takes a View so it can be used as a layout onClick handler; the options menu calls it with
   * null.
   */
  public void onNewCheat(View v) {
    startActivityForResult(new Intent(this, EditCheatActivity.class), 1);
  }

  private void updateCheckMarks() {
    ListView lv = obtainListView();

    for (int i = 0, count = cheatAdapter.getCount(); i < count; i++) {
      lv.setItemChecked(i, cheatAdapter.getItem(i).enabled);
    }
  }

  private void showRomMismatchDialog() {
    new AlertDialog.Builder(this)
        .setTitle(android.R.string.dialog_alert_title)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setMessage(R.string.cheats_rom_mismatch)
        .setPositiveButton(android.R.string.ok, null)
        .show();
  }

  /**
   * On yes, the enableCheats preference is written as true; on no, it is left off and the cheats
   * list stays open.
   */
  public static class CheatsDisabledDialog extends DialogFragment implements DialogInterface.OnClickListener {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      return new AlertDialog.Builder(getActivity())
          .setTitle(android.R.string.dialog_alert_title)
          .setMessage(R.string.cheats_disabled_warning)
          .setPositiveButton(android.R.string.yes, this)
          .setNegativeButton(android.R.string.no, null)
          .create();
    }

    public void onClick(DialogInterface dialog, int which) {
      PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
          .putBoolean("enableCheats", true).commit();
    }
  }
}
