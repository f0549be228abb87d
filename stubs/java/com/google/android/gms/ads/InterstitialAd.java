/*
 * Stand-in for the Google Mobile Ads SDK (a network ad service), written from its callers in
 * this app: only the members they call. It shows no network content.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * A full-screen ad. loadAd reports onAdLoaded and show reports onAdClosed, each posted on the
 * main looper; nothing is shown.
 */
public class InterstitialAd {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener listener;
    private boolean loading;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        loading = true;
        // Always ends in onAdLoaded; the SDK's loadAd can end in onAdFailedToLoad instead.
        handler.post(new Runnable() {
            @Override
            public void run() {
                loading = false;
                loaded = true;
                listener.onAdLoaded();
            }
        });
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        loaded = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAdClosed();
            }
        });
    }
}
