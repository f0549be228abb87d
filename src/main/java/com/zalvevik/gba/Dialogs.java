/*
 * Builds a non-cancelable alert whose positive button opens the store listing for the full package
 * through a market URI. The negative button only closes it, and callers supply just the message
 * resource.
 */
package com.zalvevik.gba;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.zalvevik.gbafree.R;

public class Dialogs
{
    public static AlertDialog createBuyFullDialog(Context context, int message)
    {
        return new AlertDialog.Builder(context)
            .setTitle(R.string.buy_full_title)
            .setMessage(message)
            .setPositiveButton(R.string.buy_full, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=" +
                        "com.zalvevik.gba"));
                    // If no installed app handles the market URI, the exception is caught, so the
                    // tap does nothing instead of crashing.
                    try
                    {
                        ((Dialog)dialog).getContext().startActivity(intent);
                    }
                    catch (ActivityNotFoundException e)
                    {
                    }
                }
            })
            .setNegativeButton(R.string.buy_full_later, null)
            .setCancelable(false)
            .create();
    }
}
