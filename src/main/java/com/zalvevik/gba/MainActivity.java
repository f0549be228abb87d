/*
 * Lists ROM files through the inherited file browser. A tap either launches the emulator or, when
 * the activity was started with the create-shortcut action, returns a home-screen shortcut to the
 * caller. A first-run intro dialog holds back file loading until it is dismissed. On Android M and
 * later, storage permission is requested before the base class loads files. A banner ad view is
 * created when Play Services is available and reloaded on resume at most every 30 seconds. Context
 * menus on file entries offer deletion, battery-save removal and patching, and the dialog
 * fragments call back into the activity to carry these out.
 */
package com.zalvevik.gba;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvevik.gba.settings.EmulatorSettings;
import com.zalvevik.gbafree.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.File;

public class MainActivity extends FileBrowserActivity
{
    /**
     * True when launched with ACTION_CREATE_SHORTCUT. It suppresses the options and context menus
     * and makes a file tap return a shortcut instead of starting play.
     */
    private boolean shortcutMode;
    /**
     * Private preferences holding the last chosen file path under "lastGame"; onCreate treats a
     * missing value as a first launch.
     */
    private SharedPreferences prefs;

    /**
     * The request code for the Play Services error dialog. onActivityResult swallows it instead of
     * passing it to the base class.
     */
    private static final int REQUEST_PLAY_SERVICES_ERROR = 100;
    /**
     * Stays null while Play Services is unavailable, so every ad lifecycle call checks it first.
     */
    private AdView adView;
    private final GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
    /**
     * Wall-clock milliseconds of the last ad request, used to limit requests to one per 30
     * seconds; it starts at 0.
     */
    private long lastAdTime;
    /**
     * Set only on a fresh start with no remembered game. While it is true, loadFiles returns
     * without loading; onResume clears it when it shows the intro.
     */
    private boolean showIntro;

    /**
     * Confirms deletion of one ROM. The path travels in the fragment arguments so the dialog
     * survives recreation, and OK passes the checkbox state to deleteRom.
     */
    public static class DeleteRomDialog extends DialogFragment
        implements DialogInterface.OnClickListener
    {
        private File file;

        public static DeleteRomDialog newInstance(File file)
        {
            DeleteRomDialog dialog = new DeleteRomDialog();
            Bundle args = new Bundle();
            args.putString("file", file.getAbsolutePath());
            dialog.setArguments(args);
            return dialog;
        }

        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            // Rebuilt from the arguments each time the fragment is created, so the field is valid
            // again after the fragment is restored.
            file = new File(getArguments().getString("file"));
        }

        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            View view = getActivity().getLayoutInflater()
                .inflate(R.layout.delete_rom_dialog, null);
            TextView text = (TextView)view.findViewById(R.id.delete_rom_confirm);
            text.setText(getResources().getString(
                R.string.delete_rom_confirm, file.getName()));
            return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.delete_rom)
                .setView(view)
                .setPositiveButton(android.R.string.ok, this)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        }

        public void onClick(DialogInterface dialog, int which)
        {
            // The checkbox is looked up on the shown dialog at click time, because the inflated
            // view is only reachable through the dialog then.
            boolean deleteSaves = ((CheckBox)((Dialog)dialog)
                .findViewById(R.id.delete_saves)).isChecked();
            ((MainActivity)getActivity()).deleteRom(file, deleteSaves);
        }
    }

    /**
     * Asks for a shortcut label prefilled with the file name minus its extension. OK hands the
     * text as typed to createShortcut, which finishes the activity.
     */
    public static class RenameShortcutDialog extends DialogFragment
        implements DialogInterface.OnClickListener
    {
        private File file;

        public static RenameShortcutDialog newInstance(File file)
        {
            RenameShortcutDialog dialog = new RenameShortcutDialog();
            Bundle args = new Bundle();
            args.putString("file", file.getAbsolutePath());
            dialog.setArguments(args);
            return dialog;
        }

        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            file = new File(getArguments().getString("file"));
        }

        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            View view = getActivity().getLayoutInflater()
                .inflate(R.layout.rename_dialog, null);
            EditText nameText = (EditText)view.findViewById(R.id.name);
            nameText.setText(stripExtension(file));
            // Selecting all lets the user replace the suggested name just by typing.
            nameText.selectAll();
            return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.shortcut_name)
                .setView(view)
                .setPositiveButton(android.R.string.ok, this)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        }

        public void onClick(DialogInterface dialog, int which)
        {
            String name = ((EditText)((Dialog)dialog)
                .findViewById(R.id.name)).getText().toString();
            ((MainActivity)getActivity()).createShortcut(file, name);
        }
    }

    /**
     * Non-cancelable first-run message. loadFiles returns early while showIntro is set, so the
     * first file load is deferred until this dialog is dismissed.
     */
    public static class IntroDialog extends DialogFragment
    {
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            setCancelable(false);
        }

        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            return new AlertDialog.Builder(getActivity())
                .setIcon(R.drawable.app_icon)
                .setTitle(R.string.app_name)
                .setMessage(R.string.app_intro)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        }

        public void onDismiss(DialogInterface dialog)
        {
            super.onDismiss(dialog);
            MainActivity activity = (MainActivity)getActivity();
            // The fragment may already be detached when it is dismissed, leaving no activity to
            // load into.
            if (activity != null)
                activity.loadFiles();
        }
    }

    /**
     * Cuts the name at its last dot, so "game.v1.gba" becomes "game.v1"; a name with no dot is
     * returned unchanged.
     */
    public static String stripExtension(File file)
    {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        if (dot >= 0)
            name = name.substring(0, dot);
        return name;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // These fields are set before super.onCreate so that overrides such as getLastFilePath and
        // loadFiles see an initialized prefs and showIntro if the base class calls them during its
        // setup.
        Intent intent = getIntent();
        shortcutMode = Intent.ACTION_CREATE_SHORTCUT.equals(intent.getAction());
        prefs = getSharedPreferences("MainActivity", MODE_PRIVATE);
        // A saved state means the activity is being recreated, so the intro appears only on a
        // first launch with no remembered game.
        if (savedInstanceState == null && getLastFilePath() == null)
            showIntro = true;

        super.onCreate(savedInstanceState);

        // On a fresh instance adView is null. If Play Services is missing but the error is
        // user-fixable, its error dialog is shown, and onActivityResult consumes that dialog's
        // result.
        if (adView == null)
        {
            int result = availability.isGooglePlayServicesAvailable(this);
            if (result == ConnectionResult.SUCCESS)
                createAdView();
            else if (availability.isUserResolvableError(result))
                availability.getErrorDialog(this, result, REQUEST_PLAY_SERVICES_ERROR).show();
        }

        // Makes the hardware volume keys change media volume even while no sound is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setTitle(shortcutMode ? R.string.create_shortcut : R.string.load_rom);

        // Registers this activity as the long-press context menu provider for the inherited list.
        obtainListView().setOnCreateContextMenuListener(this);
    }

    protected void onResume()
    {
        super.onResume();

        if (showIntro)
        {
            // Cleared before the dialog is shown, so the intro appears only once and loadFiles
            // proceeds when the dismissal calls it.
            showIntro = false;
            showDialog(new IntroDialog());
        }

        // Request ads again if Google Play Services was installed
        if (adView == null &&
            availability.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS)
        {
            createAdView();
        }

        if (adView != null)
        {
            long now = System.currentTimeMillis();
            // A new ad is requested only when none is loading and at least 30 000 ms have passed.
            // Because lastAdTime starts at 0, the first resume qualifies whenever no load is
            // running.
            if (!adView.isLoading() && now - lastAdTime >= 30 * 1000)
            {
                lastAdTime = now;
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
            }
            // resume is called whenever the view exists, pairing with the pause in onPause.
            adView.resume();
        }
    }

    protected void onPause()
    {
        if (adView != null)
            adView.pause();
        super.onPause();
    }

    protected void onDestroy()
    {
        if (adView != null)
            adView.destroy();
        super.onDestroy();
    }

    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        // Shortcut mode offers no settings menu; returning true still lets any items from the base
        // class show.
        if (!shortcutMode)
            getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.menu_settings)
        {
            startActivity(new Intent(this, EmulatorSettings.class));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void onCreateContextMenu(ContextMenu menu, View v,
        ContextMenu.ContextMenuInfo menuInfo)
    {
        // No context menu is offered in shortcut mode, and directories never get one.
        if (shortcutMode)
            return;

        int index = ((AdapterView.AdapterContextMenuInfo)menuInfo).position;
        File file = getFile(index);
        if (!file.isDirectory())
        {
            menu.setHeaderTitle(file.getName());
            getMenuInflater().inflate(R.menu.main_context, menu);
        }
    }

    public boolean onContextItemSelected(MenuItem item)
    {
        AdapterView.AdapterContextMenuInfo menuInfo =
            (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        File file = getFile(menuInfo.position);
        // Delete goes through a confirmation dialog, and the battery save is deleted at once. The
        // patch case runs applyPatch and then still reaches the base handler.
        switch (item.getItemId())
        {
            case R.id.delete_rom:
                showDialog(DeleteRomDialog.newInstance(file));
                return true;
            case R.id.delete_battery_save:
                deleteBatterySave(file);
                return true;
            case R.id.patch_rom:
                applyPatch(file);
                break;
        }
        return super.onContextItemSelected(item);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            // Results from the Play Services error dialog are consumed here. onResume checks
            // availability again on each return, so an install is picked up there.
            case REQUEST_PLAY_SERVICES_ERROR:
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions,
        int[] grantResults)
    {
        // Request code 1 matches the storage request in loadFiles. Only the first result, for
        // READ_EXTERNAL_STORAGE, decides whether to load, and a denial leaves the list unloaded.
        if (requestCode == 1 && grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            loadFiles();
        }
    }

    @SuppressLint("InlinedApi")
    protected void loadFiles()
    {
        if (showIntro)
            return;

        // On M and later without read permission, both storage permissions are requested, and
        // loading resumes in onRequestPermissionsResult once access is granted. Earlier versions
        // load directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
            ContextCompat.checkSelfPermission(this, READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(this,
                new String[] {READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE}, 1);
        }
        else
        {
            super.loadFiles();
        }
    }

    /**
     * Returns null until a file has been picked once; onCreate uses that null to decide whether to
     * show the intro.
     */
    protected String getLastFilePath()
    {
        return prefs.getString("lastGame", null);
    }

    protected String[] getFileFilters()
    {
        return getResources().getStringArray(R.array.gba_rom_filters);
    }

    protected void onFileSelected(File file)
    {
        // commit writes synchronously, so the path is saved before the emulator or shortcut flow
        // continues.
        prefs.edit().putString("lastGame", file.getAbsolutePath()).commit();

        if (!shortcutMode)
        {
            Intent intent = createPlayIntent(file);
            startActivity(intent);
        }
        else
        {
            showDialog(RenameShortcutDialog.newInstance(file));
        }
    }

    /**
     * Inserts the banner at index 0 of the root LinearLayout, before the other children. No ad is
     * requested here; onResume issues the request.
     */
    private void createAdView()
    {
        adView = new AdView(this);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(getString(R.string.ad_unit_id_game_list));
        LinearLayout container = (LinearLayout)findViewById(R.id.root);
        container.addView(adView, 0);
    }

    /**
     * Looks for a patch file beside the ROM with the same base name and any extension from
     * patch_file_filters. If one exists, it writes "<base> (patched).gba" through Link.patchRom
     * and adds that file to the list. For /roms/Game.gba the output is /roms/Game (patched).gba.
     * result stays -1 when no patch is found; -3 and -4 map to the format and mismatch messages,
     * and any other nonzero code maps to the I/O error.
     */
    private void applyPatch(File rom)
    {
        String patchedFile = null;
        int result = -1;
        String path = rom.getAbsolutePath();
        int dot = path.lastIndexOf('.');
        String baseName = dot >= 0 ? path.substring(0, dot) : path;
        boolean patchFound = false;
        for (String ext : getResources().getStringArray(R.array.patch_file_filters))
        {
            if (new File(baseName + ext).exists())
            {
                patchFound = true;
                break;
            }
        }

        if (patchFound)
        {
            patchedFile = baseName + " (patched).gba";
            result = Link.patchRom(patchedFile, path);
            if (result == 0)
            {
                addFile(new File(patchedFile));
                return;
            }
        }

        String message;
        if (result != -1)
        {
            switch (result)
            {
                case -3:
                    message = getString(R.string.patch_error_invalid_format);
                    break;
                case -4:
                    message = getString(R.string.patch_error_rom_mismatch);
                    break;
                default:
                    message = getString(R.string.patch_error_io);
                    break;
            }
        }
        else
        {
            // This branch also runs if Link.patchRom itself returns -1. The message always names
            // the base name plus ".ips", for example Game.ips, whichever extensions were searched.
            message = getString(R.string.patch_error_file_not_found,
                new File(baseName).getName() + ".ips");
        }

        new AlertDialog.Builder(this)
            .setTitle(R.string.error)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, null)
            .show();
    }

    /**
     * Saves are removed and the list entry dropped only if the ROM file itself was deleted; a
     * failed delete leaves everything as it was.
     */
    void deleteRom(File file, boolean deleteSaves)
    {
        if (file.delete())
        {
            if (deleteSaves)
            {
                deleteBatterySave(file);
                SaveSlotsActivity.deleteSaves(stripExtension(file));
            }
            removeFile(file);
        }
    }

    /**
     * Deletes "<name>.sav" both next to the ROM and in the app save directory, without checking
     * whether either exists. For Game.gba, Game.sav is removed in both places.
     */
    private static void deleteBatterySave(File file)
    {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        if (dot >= 0)
            name = name.substring(0, dot);
        String saveName = name + ".sav";
        new File(file.getParentFile(), saveName).delete();
        new File(AppDirs.getSaveDir(), saveName).delete();
    }

    /**
     * Builds an explicit intent to EmulatorActivity that carries the ROM as a file URI; both play
     * and shortcut creation use it.
     */
    private Intent createPlayIntent(File file)
    {
        return new Intent(Intent.ACTION_VIEW,
            Uri.fromFile(file), this, EmulatorActivity.class);
    }

    /**
     * Returns the shortcut extras (target intent, label and icon) to whoever started this activity
     * for a shortcut, then closes.
     */
    void createShortcut(File file, String name)
    {
        Intent result = new Intent();
        Intent intent = createPlayIntent(file);
        result.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
        result.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
        Intent.ShortcutIconResource iconResource =
            Intent.ShortcutIconResource.fromContext(this, R.drawable.app_icon);
        result.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
        setResult(RESULT_OK, result);
        finish();
    }

    private void showDialog(DialogFragment dialog)
    {
        // Each dialog is shown without a tag, so none is looked up again later.
        dialog.show(getSupportFragmentManager(), null);
    }
}
