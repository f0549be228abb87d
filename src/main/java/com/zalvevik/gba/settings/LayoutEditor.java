/*
 * Activity that edits the on-screen control layout of one profile: each placed control is an item
 * in an ItemEditorView, and positions are stored per view size and keyboard state through
 * ConfiguredVideoLayout. Whenever the view's size changes, the layout for the old size is written
 * out and the layout for the new size is computed and loaded; onPause writes the current one.
 * Adding, removing, resetting and onItemChanged set the dirty flag, and saveLayout writes an XML
 * file only while it is set. Control images are decoded once into a static map that later
 * instances reuse until the activity finishes.
 */
package com.zalvevik.gba.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Xml;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvevik.gba.ChoiceDialog;
import com.zalvevik.gba.controls.ControlBitmaps;
import com.zalvevik.gba.controls.ControlScale;
import com.zalvevik.gba.controls.ConfiguredVideoLayout;
import com.zalvevik.gba.platform.PlatformCompat;
import com.zalvevik.gba.settings.ItemEditorView.Item;
import com.zalvevik.gbafree.R;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlSerializer;

public class LayoutEditor extends FragmentActivity
        implements ChoiceDialog.ChoiceListener,
                   ItemEditorView.OnItemChangeListener, ItemEditorView.OnSizeChangeListener {

    /**
     * Images keyed by control key plus "video"; static so an instance recreated after a
     * configuration change reuses them; loaded in onCreate when null and dropped in onDestroy only
     * when finishing.
     */
    private static Map<String, Bitmap> controlBitmaps;
    private ItemEditorView layoutView;
    /**
     * Ends up true only when both the full-screen and immersive preferences are on; passed to
     * PlatformCompat.setHardwareLayer on create and whenever focus returns.
     */
    private boolean fullScreen;

    /**
     * Set by any edit; saveLayout writes only while this is true and clears it after a complete
     * write.
     */
    private boolean dirty;
    /**
     * Hardware keyboard state at creation; together with the view size it picks which stored
     * layout variant is loaded and saved.
     */
    private boolean keyboardHidden;
    private ConfiguredVideoLayout layoutStore;
    private DisplayMetrics displayMetrics;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        displayMetrics = getResources().getDisplayMetrics();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        int requestedOrientation =
                EmulatorSettings.parseOrientation(preferences.getString("screenOrientation", "sensor"));
        setRequestedOrientation(requestedOrientation);
        // FLAG_FULLSCREEN follows this preference alone, while the field is then narrowed by the
        // immersive preference.
        fullScreen = preferences.getBoolean("fullScreenMode", true);
        if (fullScreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        fullScreen &= preferences.getBoolean("fullScreenImmersive", false);

        layoutView = new ItemEditorView(this);
        // Grid spacing in pixels: ControlScale.gridSize in dp times density, truncated.
        layoutView.setGridSize((int) (ControlScale.gridSize * displayMetrics.density));
        layoutView.setOnSizeChangeListener(this);
        layoutView.setOnItemChangeListener(this);
        layoutView.setBackgroundColor(Color.BLACK);

        setContentView(layoutView);
        // Long-pressing an item opens the menu built in onCreateContextMenu, with that item in the
        // menu info.
        registerForContextMenu(layoutView);
        PlatformCompat.setHardwareLayer(layoutView, fullScreen);

        Resources resources = getResources();
        keyboardHidden = PlatformCompat.isHardKeyboardHidden(resources.getConfiguration());

        layoutStore = new ConfiguredVideoLayout(getIntent().getStringExtra("profile-name"),
                new ControlScale(this));
        if (controlBitmaps == null) {
            controlBitmaps = loadControlBitmaps(resources);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // On a configuration change the activity is not finishing, so the bitmaps stay for the new
        // instance.
        if (isFinishing()) {
            controlBitmaps = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves under the view's current size; does nothing if there was no edit since the last
        // write.
        saveLayout(layoutView.getWidth(), layoutView.getHeight());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            PlatformCompat.setHardwareLayer(layoutView, fullScreen);
        }
    }

    @Override
    public void openOptionsMenu() {
        // Both the menu key and Back end up here, so every command, including closing, goes
        // through this choice dialog.
        ChoiceDialog.newInstance().show(getSupportFragmentManager(), null);
    }

    @Override
    public void onOpen(ChoiceDialog dialog, int contextId) {
        dialog.addChoice(R.id.menu_add_control, R.string.add_control);
        dialog.addChoice(R.id.menu_reset_controls, R.string.reset_controls);
        dialog.addChoice(R.id.menu_remove_controls, R.string.remove_controls);
        dialog.addChoice(R.id.menu_quit, R.string.close);
    }

    @Override
    public void onChoose(int choiceId) {
        switch (choiceId) {
            case R.id.menu_add_control:
                createAddDialog().show();
                break;

            case R.id.menu_reset_controls:
                createResetDialog().show();
                break;

            case R.id.menu_remove_controls:
                createRemoveDialog().show();
                break;

            case R.id.menu_quit:
                finish();
                break;
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        ItemEditorView.ItemContextMenuInfo itemInfo =
                (ItemEditorView.ItemContextMenuInfo) menuInfo;
        ItemEditorView.Item item = itemInfo.item;

        // The video item cannot be removed; instead it gets placement commands and an aspect
        // toggle whose label reflects its current state. Ids 1 to 5 are handled in
        // onContextItemSelected.
        if (!"video".equals(item.getTag())) {
            menu.add(0, 1, 0, R.string.remove_control);
        } else {
            menu.add(0, 3, 0, R.string.make_fullscreen);
            menu.add(0, 4, 0, R.string.make_centered);
            // The label shows the multiple that getBestScale gives for the view's current size,
            // which is what command 5 applies.
            menu.add(0, 5, 0, getString(R.string.best_scaling, getBestScale()));
            menu.add(0, 2, 0,
                     item.isKeepAspect() ? R.string.break_aspect_ratio : R.string.keep_aspect_ratio);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        ItemEditorView.ItemContextMenuInfo itemInfo =
                (ItemEditorView.ItemContextMenuInfo) item.getMenuInfo();
        ItemEditorView.Item controlItem = itemInfo.item;

        switch (item.getItemId()) {
            case 1: // remove
                dirty = true;
                layoutView.removeItem(controlItem);
                return true;

            case 2: // toggle aspect
                controlItem.setKeepAspect(!controlItem.isKeepAspect());
                return true;

            case 3: // full screen
                // Clears the aspect lock, then stretches the video over the whole view.
                controlItem.setKeepAspect(false);
                controlItem.setBounds(0, 0, layoutView.getWidth(), layoutView.getHeight());
                return true;

            case 4: // centered
                // keep the current size
                Rect oldBounds = controlItem.getBounds();
                // setBounds here takes left, top, width, height, as the full-screen case also
                // shows; e.g. a 480x320 item in an 800x480 view gets left 160, top 80.
                controlItem.setBounds((layoutView.getWidth() - oldBounds.width()) / 2,
                                         (layoutView.getHeight() - oldBounds.height()) / 2,
                                         oldBounds.width(), oldBounds.height());
                return true;

            case 5: // best scaling
                int bestScale = getBestScale();
                // The base 240x160 is multiplied by the power-of-two multiple; e.g. a 1280x720
                // view gives 4, so 960x640 placed at left 160, top 40.
                int bestWidth = bestScale * 240;
                int bestHeight = bestScale * 160;
                controlItem.setBounds((layoutView.getWidth() - bestWidth) / 2,
                                         (layoutView.getHeight() - bestHeight) / 2, bestWidth,
                                         bestHeight);
                return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_DOWN) {
            openOptionsMenu();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        // Back never finishes directly; only the Close choice does.
        openOptionsMenu();
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Both old sizes are zero on the first layout, before anything has been loaded, so there
        // is nothing to save.
        if (oldw != 0 && oldh != 0) {
            saveLayout(oldw, oldh);
        }
        // Replaces all items with the stored or computed layout for the new size and keyboard
        // state.
        loadControls(layoutStore.computeLayout(w, h, keyboardHidden));
    }

    @Override
    public void onItemChanged(ItemEditorView.Item item) {
        // Any move or resize reported by the editor view marks the layout for saving.
        dirty = true;
    }

    // largest power-of-two multiple of 240x160 that fits the view
    private int getBestScale() {
        int w = layoutView.getWidth();
        int h = layoutView.getHeight();
        int baseW = 240;
        int baseH = 160;
        int multiple = 1;
        // Both base sizes double each pass and the multiple doubles only while both still fit;
        // e.g. 1280x720: 480x320 fits, giving 2; 960x640 fits, giving 4; 1920 exceeds 1280, so 4.
        // A view narrower than 480 or lower than 320 gives 1.
        while ((baseW <<= 1) <= w && (baseH <<= 1) <= h) {
            multiple <<= 1;
        }
        return multiple;
    }

    private void loadControls(Map<String, Rect> controls) {
        // Removes every item first, so loading replaces rather than merges.
        layoutView.clear();

        Item video = null;
        for (String key : controls.keySet()) {
            Bitmap controlBitmap = controlBitmaps.get(key);
            // Keys with no loaded image are skipped, so they are not shown and are not written by
            // a later save.
            if (controlBitmap == null) {
                continue;
            }

            Item controlItem = addControl(key, controlBitmap, controls.get(key));
            if (video == null && "video".equals(key)) {
                video = controlItem;
            }
        }

        // If several entries map to video, only the first is moved; it goes beneath the controls,
        // so a control over it is still drawn and picked first.
        if (video != null) {
            video.updateAspect();
            layoutView.sendToBack(video);
        }
    }

    private Item addControl(String key, Bitmap bitmap, Rect bounds) {
        Item item = layoutView.addItem(bitmap, bounds);
        item.setTag(key);
        // Minimum size is half the bitmap's pixel size times density, halved with integer division
        // first; a 65-pixel-wide bitmap at density 2 gives 32 * 2 = 64.
        item.setMinSize((int) (bitmap.getWidth() / 2 * displayMetrics.density),
                (int) (bitmap.getHeight() / 2 * displayMetrics.density));
        return item;
    }

    void addControlByName(final String controlName) {
        // New controls use the user scale times density; e.g. a 100x60 bitmap with scale 1.5 and
        // density 2 becomes 300x180, which in an 800x480 view is offset to 250,150.
        float userScale = ControlScale.scale * displayMetrics.density;

        Bitmap bitmap = controlBitmaps.get(controlName);
        int w = (int) (bitmap.getWidth() * userScale);
        int h = (int) (bitmap.getHeight() * userScale);
        Rect bounds = new Rect(0, 0, w, h);
        bounds.offsetTo((layoutView.getWidth() - w) / 2, (layoutView.getHeight() - h) / 2);

        Item item = addControl(controlName, bitmap, bounds);
        // The new control becomes the selected item so it can be moved at once.
        layoutView.setCurrentItem(item);
        dirty = true;
    }

    void resetControls() {
        // Default positions for the current size replace every item; dirty is set so they are
        // written even if left untouched.
        loadControls(layoutStore.defaultControls(layoutView.getWidth(),
                layoutView.getHeight(), keyboardHidden));
        dirty = true;
        layoutView.invalidate();
    }

    void removeControls() {
        // Iterates over a copy because removeItem changes the view's item list.
        List<Item> items = new ArrayList<Item>(layoutView.getAllItems());
        for (Item item : items) {
            // Every item except the video is removed.
            if (!item.getTag().equals("video")) {
                layoutView.removeItem(item);
            }
        }
        dirty = true;
    }

    private Dialog createResetDialog() {
        return new AlertDialog.Builder(this).setTitle(R.string.reset_controls).setMessage(
                R.string.reset_controls_prompt).setPositiveButton(android.R.string.yes,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        resetControls();
                    }
                }).setNegativeButton(android.R.string.no, null).create();
    }

    private Dialog createRemoveDialog() {
        return new AlertDialog.Builder(this).setTitle(R.string.remove_controls).setMessage(
                R.string.remove_controls_prompt).setPositiveButton(android.R.string.yes,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        removeControls();
                    }
                }).setNegativeButton(android.R.string.no, null).create();
    }

    private Dialog createAddDialog() {
        return new AlertDialog.Builder(this).setTitle(R.string.add_control).setAdapter(
                new AddControlAdapter(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ListView list = ((AlertDialog) dialog).getListView();
                        // The list is backed by AddControlAdapter, whose getItem returns the
                        // control key for that row.
                        String key = list.getItemAtPosition(which).toString();
                        addControlByName(key);
                    }
                }).setNegativeButton(android.R.string.cancel, null).create();
    }

    /**
     * Draws the bounds region of the sheet into a new ARGB_8888 bitmap of that size, so the result
     * holds its own pixels and keeps the sheet's density.
     */
    private static Bitmap cropBitmap(Bitmap in, Rect bounds) {
        Bitmap out =
                Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
        out.setDensity(in.getDensity());
        Canvas canvas = new Canvas(out);
        canvas.drawBitmap(in, bounds, new Rect(0, 0, bounds.width(), bounds.height()), null);
        return out;
    }

    /**
     * Three parallel arrays: index i gives a control's stored key, its menu label and its region
     * in the keypad sheet, so order must match across all three.
     */
    private static final String[] controlKeys = {"dpad", "ab", "turbo_ab", "start",
            "tl", "tr", "a", "b", "a+b", "tl+tr",
            "tl+a", "tl+b", "tr+a", "tr+b",
            "load", "save", "ff", "ss", "menu"};

    private static final int[] controlLabels = {R.string.gamepad_dpad, R.string.gamepad_ab,
            R.string.gamepad_ab_turbo, R.string.gamepad_start,
            R.string.key_TL, R.string.key_TR, R.string.key_A, R.string.key_B, R.string.key_AB,
            R.string.key_TL_TR,
            R.string.key_TL_A, R.string.key_TL_B, R.string.key_TR_A, R.string.key_TR_B,
            R.string.quick_load, R.string.quick_save, R.string.fast_forward,
            R.string.screenshot, R.string.key_menu};

    private static final Rect[] controlRects = {ControlBitmaps.DPAD, ControlBitmaps.AB,
            ControlBitmaps.TURBO_AB, ControlBitmaps.START, ControlBitmaps.TL, ControlBitmaps.TR,
            ControlBitmaps.A, ControlBitmaps.B, ControlBitmaps.A_B, ControlBitmaps.TL_TR,
            ControlBitmaps.TL_A, ControlBitmaps.TL_B, ControlBitmaps.TR_A, ControlBitmaps.TR_B,
            ControlBitmaps.LOAD, ControlBitmaps.SAVE, ControlBitmaps.FAST_FORWARD,
            ControlBitmaps.SCREENSHOT, ControlBitmaps.MENU};

    static {
        final int size = controlKeys.length;
        // Class loading fails when lengths differ, before any lookup by index could go out of
        // range.
        if (controlLabels.length != size || controlRects.length != size) {
            throw new AssertionError("Controls are not consistent");
        }
    }

    private static Map<String, Bitmap> loadControlBitmaps(Resources resources) {
        Map<String, Bitmap> controlBitmaps = new HashMap<String, Bitmap>();

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decoded at the resource's own pixel size with no density scaling, so the crop rectangles
        // apply to the sheet's actual pixels.
        options.inScaled = false;
        options.inDensity = DisplayMetrics.DENSITY_DEFAULT;

        controlBitmaps.put("video", BitmapFactory.decodeResource(resources, R.drawable.video,
                options));

        Bitmap vkeypad = BitmapFactory.decodeResource(resources, R.drawable.vkeypad, options);
        for (int i = 0; i < controlKeys.length; i++) {
            controlBitmaps.put(controlKeys[i], cropBitmap(vkeypad, controlRects[i]));
        }
        // The sheet can be recycled because each crop was drawn into a separate bitmap.
        vkeypad.recycle();
        return controlBitmaps;
    }

    private static String formatBounds(Rect bounds) {
        // Locale.US keeps ASCII digits whatever the device locale; the values are left, top,
        // right, bottom, not width and height.
        return String.format(Locale.US, "%d,%d,%d,%d", bounds.left, bounds.top, bounds.right,
                bounds.bottom);
    }

    private void saveLayout(int w, int h) {
        // Nothing is written unless an edit happened since the last successful save.
        if (!dirty) {
            return;
        }
        BufferedOutputStream writer = null;
        try {
            writer = new BufferedOutputStream(new FileOutputStream(
                    layoutStore.layoutFile(w, h, keyboardHidden)));
            XmlSerializer serializer = Xml.newSerializer();
            try {
                // Indented output is optional; a serializer that throws IllegalStateException here
                // still writes the document without indentation.
                serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            } catch (IllegalStateException ignored) {
            }
            serializer.setOutput(writer, "UTF-8");
            serializer.startDocument(null, null);
            serializer.startTag(null, "screen");

            // Items are written in the view's list order, e.g. a control element with type "dpad"
            // and bounds "0,300,180,480" inside one screen element.
            List<Item> items = layoutView.getAllItems();
            for (Item item : items) {
                serializer.startTag(null, "control");
                serializer.attribute(null, "type", item.getTag().toString());
                serializer.attribute(null, "bounds", formatBounds(item.getBounds()));
                serializer.endTag(null, "control");
            }

            serializer.endTag(null, "screen");
            serializer.endDocument();
            // Cleared only after the document is complete, so a failed write leaves the layout
            // dirty and the next save tries again.
            dirty = false;
        } catch (Exception e) {
            // Errors are printed, not rethrown, so pausing and resizing carry on when a save
            // fails.
            e.printStackTrace();
        } finally {
            // The stream is closed whether or not writing succeeded.
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Lists only controls not yet placed; row positions map through unusedIndices into the
     * parallel control arrays.
     */
    private final class AddControlAdapter extends BaseAdapter {

        private final LayoutInflater inflater;
        /**
         * Indexes into controlKeys, in array order, of controls that no current item is tagged
         * with.
         */
        private final ArrayList<Integer> unusedIndices = new ArrayList<Integer>();
        private final Resources resources;

        public AddControlAdapter() {
            resources = LayoutEditor.this.getResources();
            inflater = (LayoutInflater) LayoutEditor.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            Set<String> currentTags = new HashSet<String>();
            List<Item> currentItems = layoutView.getAllItems();
            for (Item item : currentItems) {
                currentTags.add(item.getTag().toString());
            }
            for (int i = 0; i < controlKeys.length; i++) {
                if (!currentTags.contains(controlKeys[i])) {
                    unusedIndices.add(i);
                }
            }
        }

        @Override
        public int getCount() {
            return unusedIndices.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the key, which the add dialog's click handler passes to addControlByName.
            return controlKeys[unusedIndices.get(position)];
        }

        @Override
        public long getItemId(int position) {
            // The id is the control's index in controlKeys, so it does not shift when other
            // controls are hidden.
            return unusedIndices.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = (TextView) convertView;
            // Reuses a recycled row when one is given; otherwise inflates a new TextView.
            if (view == null) {
                view = (TextView) inflater.inflate(R.layout.add_control_item, null);
            }
            int uiIndex = unusedIndices.get(position);
            Bitmap bitmap = controlBitmaps.get(controlKeys[uiIndex]);
            // The control's own image is shown to the left of its label.
            view.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(resources, bitmap),
                    null, null, null);
            view.setText(controlLabels[uiIndex]);
            return view;
        }
    }
}
