/*
 * Stand-in for Google Play services (a service on the device), written from its callers in this
 * app: only the members they call. It answers as a device that has the services.
 */
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
}
