/*
 * Stand-in for Google Play services (a service on the device), written from its callers in this
 * app: only the members they call. It answers as a device that has the services.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /**
     * Never asked with an error here, as every check answers SUCCESS.
     */
    public boolean isUserResolvableError(int errorCode) {
        return false;
    }

    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        // Always null, where the SDK gives a dialog for an error the user can resolve.
        return null;
    }
}
