/*
 * List preference whose choices are read, each time its dialog is prepared, from string arrays in
 * a separately installed shader package, always led by a "none" entry. When only "none" is
 * available, the dialog gets a neutral button that sends an ACTION_VIEW intent with a market link
 * for that package.
 */
package com.zalvevik.gba.settings;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.preference.ListPreference;
import android.util.AttributeSet;

import com.zalvevik.gbafree.R;

public class ShaderListPreference extends ListPreference {

    public ShaderListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // Rebuilt on every dialog opening, so installing or removing the package takes effect
        // without a restart.
        loadShaderEntries();

        if (getEntries().length == 1) { // only 'none' is shown
            builder.setNeutralButton(R.string.install_shaders,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("market://details?id=com.zalvevik.shaderpack"));
                            // When nothing can handle the link, the click has no effect.
                            try {
                                getContext().startActivity(intent);
                            } catch (ActivityNotFoundException ex) {
                                // nothing can open the market link
                            }
                        }
                    });
        }

        super.onPrepareDialogBuilder(builder);
    }

    private void loadShaderEntries() {
        Context context = getContext();
        CharSequence[] values;
        CharSequence[] entries;

        CharSequence[] rawShaders = null;
        CharSequence[] rawNames = null;

        PackageManager packageManager = context.getPackageManager();
        try {
            // Throws NameNotFoundException when the package is not installed; the catch leaves
            // both arrays null.
            Resources resources =
                    packageManager.getResourcesForApplication("com.zalvevik.shaderpack");
            int shadersId = resources.getIdentifier("shaders", "array", "com.zalvevik.shaderpack");
            // getIdentifier returns 0 when the package has no such array, so each array is read
            // only when present.
            if (shadersId != 0) {
                rawShaders = resources.getTextArray(shadersId);
            }
            int namesId = resources.getIdentifier("shader_names", "array", "com.zalvevik.shaderpack");
            if (namesId != 0) {
                rawNames = resources.getTextArray(namesId);
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        if (rawShaders == null) {
            values = new CharSequence[]{"none"};
            entries = new CharSequence[]{context.getText(R.string.shader_none)};
        } else {
            // Display names are used only when there is exactly one per shader; otherwise the
            // shader values serve as their own labels.
            if (rawNames == null || rawNames.length != rawShaders.length) {
                rawNames = rawShaders;
            }
            // "none" takes index 0 in both arrays so values and entries stay aligned: with 3
            // shaders each array has 4 elements and shader i sits at index i + 1.
            values = new CharSequence[1 + rawShaders.length];
            values[0] = "none";
            System.arraycopy(rawShaders, 0, values, 1, rawShaders.length);

            entries = new CharSequence[1 + rawNames.length];
            entries[0] = context.getText(R.string.shader_none);
            System.arraycopy(rawNames, 0, entries, 1, rawNames.length);
        }

        setEntryValues(values);
        setEntries(entries);
    }
}
