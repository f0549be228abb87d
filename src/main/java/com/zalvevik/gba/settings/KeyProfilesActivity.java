/*
 * Connects the generic profile list to key profiles. The active name lives in the keyProfile
 * preference, and selecting a profile raises KeyMappingSettings.keyMappingChanged. Deleting a
 * profile removes its properties file, and editing one opens KeyMappingSettings for it.
 */
package com.zalvevik.gba.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zalvevik.gba.AppDirs;

import java.io.File;

public class KeyProfilesActivity extends ProfileListActivity {

    public KeyProfilesActivity() {
        // The profile list lives in profiles.xml inside the keymap directory.
        super(new File(AppDirs.getKeymapDir(), "profiles.xml"));
    }

    public static String getActiveProfile(SharedPreferences prefs) {
        // Falls back to "Default" when no profile has been chosen yet.
        return prefs.getString("keyProfile", "Default");
    }

    @Override
    protected String getActiveProfileName() {
        return getActiveProfile(PreferenceManager.getDefaultSharedPreferences(this));
    }

    @Override
    protected void onProfileSelected(String profile) {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString(
                "keyProfile", profile).commit();
        // KeyInput rebuilds its key map only when this flag is set.
        KeyMappingSettings.keyMappingChanged = true;
    }

    /**
     * A profile that was never edited has no file, so delete may find nothing; its result is not
     * checked.
     */
    @Override
    protected void onProfileDeleted(String profile) {
        //noinspection ResultOfMethodCallIgnored
        KeyMappingSettings.getProfileFile(profile).delete();
    }

    @Override
    protected void onProfileEdit(String profile) {
        startActivity(new Intent(this, KeyMappingSettings.class).putExtra("profile-name", profile));
    }
}
