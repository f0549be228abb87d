/*
 * Stand-in for the Google Mobile Ads SDK (a network ad service), written from its callers in
 * this app: only the members they call. It shows no network content.
 */
package com.google.android.gms.ads;

/**
 * Told what happens to an ad; every method does nothing unless overridden.
 */
public abstract class AdListener {

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }
}
