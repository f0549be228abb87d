/*
 * Profile list for control layouts, built on ProfileListActivity with its list file in the layout
 * directory. The active profile lives in the "layoutProfile" preference, "Default" when unset, and
 * is written on selection; editing opens LayoutEditor with the name as the "profile-name" extra,
 * and deleting removes that profile's per-size layout files. The new-profile menu item shows a
 * dialog from Dialogs instead of creating a profile.
 */
package com.zalvevik.gba.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import com.zalvevik.gba.AppDirs;
import com.zalvevik.gba.Dialogs;
import com.zalvevik.gbafree.R;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class LayoutsActivity extends ProfileListActivity {

    public LayoutsActivity() {
        super(new File(AppDirs.getLayoutDir(), "layouts.xml"));
    }

    public static String getLayoutProfile(SharedPreferences prefs) {
        return prefs.getString("layoutProfile", "Default");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menu_new_profile) {
            Dialogs.createBuyFullDialog(this, R.string.buy_full_layouts).show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected String getActiveProfileName() {
        return getLayoutProfile(PreferenceManager.getDefaultSharedPreferences(this));
    }

    @Override
    protected ArrayList<String> loadProfiles() {
        return new ArrayList<String>();
    }

    @Override
    protected void saveProfiles() {
    }

    @Override
    protected void onProfileSelected(String profile) {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString(
                "layoutProfile", profile).commit();
    }

    @Override
    protected void onProfileDeleted(String profile) {
        // delete the profile's layout files
        File[] files = AppDirs.getLayoutDir().listFiles(new ProfileFileFilter(profile));
        // listFiles returns null when the directory cannot be listed, in which case nothing is
        // deleted.
        if (files != null) {
            for (File file : files) {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }
        }
    }

    @Override
    protected void onProfileEdit(String profile) {
        startActivity(new Intent(this, LayoutEditor.class).putExtra("profile-name", profile));
    }

    private static final class ProfileFileFilter implements FilenameFilter {
        private final String prefix;
        private final Pattern pattern = Pattern.compile("[0-9]+x[0-9]+(-kbopen)?\\.xml");

        public ProfileFileFilter(String profile) {
            // The profile name is URI-encoded and followed by a dash; e.g. "My Pad" gives the
            // prefix "My%20Pad-".
            prefix = Uri.encode(profile) + "-";
        }

        @Override
        public boolean accept(File dir, String filename) {
            // What follows the prefix must be exactly WxH.xml or WxH-kbopen.xml, so for profile
            // "a" the file "a-b-800x480.xml", which belongs to profile "a-b", is left alone.
            return filename.startsWith(prefix)
                    && pattern.matcher(filename.substring(prefix.length())).matches();
        }
    }
}
