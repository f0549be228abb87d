/*
 * Lists save-state slots for one ROM and returns the chosen slot number to the caller in the
 * "saveSlot" extra. Save mode shows all ten regular slots, empty ones included, while load mode
 * shows only existing files, with the autosave first. Each state file lives in the app save
 * directory as <romName>.st<slot>, and its screenshot sits at the same path plus ".png". The
 * static helpers let other activities query or delete these files, and a long-press offers
 * deletion of an existing slot.
 */
package com.zalvevik.gba;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvevik.gbafree.R;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SaveSlotsActivity extends ListActivity
{
    private SlotAdapter adapter;
    private boolean saveMode;

    // Slot 0 is the quick save slot, slot 10 the autosave slot.
    private static int[] loadSlotOrder =
        new int[] {10, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
    /**
     * Save mode leaves out slot 10, so the autosave cannot be written from this list.
     */
    private static int[] saveSlotOrder =
        new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};

    /**
     * files and slots are parallel lists kept at the same length and order. getItemId returns the
     * slot number, which onListItemClick sends back.
     */
    private class SlotAdapter extends BaseAdapter
    {
        private final List<File> files;
        private final List<Integer> slots;
        private final LayoutInflater inflater;
        private final DateFormat dateFormat;
        private final DateFormat timeFormat;

        public SlotAdapter(List<File> files, List<Integer> slots)
        {
            this.files = files;
            this.slots = slots;
            inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            dateFormat = android.text.format.DateFormat
                .getMediumDateFormat(SaveSlotsActivity.this);
            timeFormat = android.text.format.DateFormat
                .getTimeFormat(SaveSlotsActivity.this);
        }

        /**
         * In save mode the row stays and redraws as empty. In load mode the entry is removed from
         * both lists together so they stay aligned.
         */
        public void deleteSlot(int position)
        {
            File file = files.get(position);
            if (!deleteStateFile(file))
                return;

            if (!saveMode)
            {
                files.remove(position);
                slots.remove(position);
            }
            notifyDataSetChanged();
        }

        public String getSlotLabel(int position)
        {
            // Slot 0 and slot 10 get fixed labels; any other slot is labelled with its number, for
            // example slot 3.
            switch (slots.get(position))
            {
                case 0:
                    return getString(R.string.slot_quick);
                case 10:
                    return getString(R.string.slot_autosave);
                default:
                    return getString(R.string.slot_nth,
                        slots.get(position).intValue());
            }
        }

        // Inherited methods from BaseAdapter.

        public int getCount()
        {
            return files.size();
        }

        public long getItemId(int position)
        {
            // The slot number, not the position, serves as the row id.
            return slots.get(position);
        }

        public Object getItem(int position)
        {
            return files.get(position);
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = convertView;
            if (convertView == null)
                view = inflater.inflate(R.layout.save_slot_item, null);
            TextView nameText = (TextView)view.findViewById(R.id.name);
            ImageView thumbView = (ImageView)view.findViewById(R.id.screenshot);
            TextView dateText = (TextView)view.findViewById(R.id.date);
            TextView timeText = (TextView)view.findViewById(R.id.time);

            nameText.setText(getSlotLabel(position));

            File file = files.get(position);
            // A save-mode slot may have no file yet. Text and image are cleared so a recycled row
            // shows nothing from its earlier slot.
            if (!file.exists())
            {
                dateText.setText(getString(R.string.slot_empty));
                timeText.setText(null);
                thumbView.setImageBitmap(null);
            }
            else
            {
                Date date = new Date(file.lastModified());
                dateText.setText(dateFormat.format(date));
                timeText.setText(timeFormat.format(date));
                // The screenshot is decoded on the UI thread. If it is missing, decodeFile yields
                // null and the image is cleared.
                thumbView.setImageBitmap(BitmapFactory.decodeFile(
                    screenshotFile(file).getAbsolutePath()));
            }

            return view;
        }
    }

    /**
     * Checks all eleven slots, the autosave included, and returns on the first file found.
     */
    public static boolean hasSaves(String romName)
    {
        File dir = AppDirs.getSaveDir();
        for (int slot : loadSlotOrder)
        {
            if (stateFile(dir, romName, slot).exists())
                return true;
        }
        return false;
    }

    public static File slotFile(String romName, int slot)
    {
        return stateFile(AppDirs.getSaveDir(), romName, slot);
    }

    /**
     * Removes every existing state file and its screenshot for one ROM, Game.st0 through Game.st10
     * for "Game". MainActivity passes the ROM name without its extension.
     */
    public static void deleteSaves(String romName)
    {
        File dir = AppDirs.getSaveDir();
        for (int slot : loadSlotOrder)
        {
            File file = stateFile(dir, romName, slot);
            if (file.exists())
                deleteStateFile(file);
        }
    }

    private static File stateFile(File dir, String romName, int slot)
    {
        // For romName "Game" and slot 3, this gives "Game.st3" in dir.
        return new File(dir, romName + ".st" + slot);
    }

    /**
     * The screenshot is deleted only when the state file was, and the screenshot's own result is
     * ignored.
     */
    public static boolean deleteStateFile(File file)
    {
        if (!file.delete())
            return false;
        screenshotFile(file).delete();
        return true;
    }

    private static File screenshotFile(File file)
    {
        // Game.st3 pairs with Game.st3.png.
        return new File(file.getAbsolutePath() + ".png");
    }

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // The caller supplies the "saveMode" and "romName" extras.
        saveMode = intent.getBooleanExtra("saveMode", false);
        setTitle(saveMode ? R.string.save_state_title : R.string.load_state_title);
        String romName = intent.getStringExtra("romName");

        List<File> files = new ArrayList<File>();
        List<Integer> slots = new ArrayList<Integer>();
        File dir = AppDirs.getSaveDir();
        if (saveMode)
        {
            for (int slot : saveSlotOrder)
            {
                files.add(stateFile(dir, romName, slot));
                slots.add(slot);
            }
        }
        else
        {
            for (int slot : loadSlotOrder)
            {
                File file = stateFile(dir, romName, slot);
                if (file.exists())
                {
                    files.add(file);
                    slots.add(slot);
                }
            }
        }

        adapter = new SlotAdapter(files, slots);
        setListAdapter(adapter);

        getListView().setOnCreateContextMenuListener(this);
    }

    public void onCreateContextMenu(ContextMenu menu, View v,
        ContextMenu.ContextMenuInfo menuInfo)
    {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        File file = (File)getListView().getItemAtPosition(info.position);
        // Only existing files get a delete entry, so empty save-mode slots show no menu.
        if (file != null && file.exists())
        {
            menu.setHeaderTitle(adapter.getSlotLabel(info.position));
            menu.add(0, 1, 0, R.string.delete);
        }
    }

    public boolean onContextItemSelected(MenuItem item)
    {
        AdapterView.AdapterContextMenuInfo menuInfo =
            (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        switch (item.getItemId())
        {
            case 1:
                adapter.deleteSlot(menuInfo.position);
                // In load mode the list can become empty; the activity then finishes without
                // setting a result.
                if (adapter.getCount() == 0)
                    finish();
                return true;
        }
        return super.onContextItemSelected(item);
    }

    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        File file = (File)l.getItemAtPosition(position);
        if (file != null)
        {
            // In load mode a file that has disappeared is ignored and the list stays open.
            // Otherwise the slot id is returned with RESULT_OK, and a null item simply finishes.
            if (!saveMode && !file.exists())
                return;

            Intent result = new Intent();
            result.putExtra("saveSlot", (int)l.getItemIdAtPosition(position));
            setResult(RESULT_OK, result);
        }
        finish();
    }
}
