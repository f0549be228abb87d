/*
 * Stand-in for the Google Mobile Ads SDK (a network ad service), written from its callers in
 * this app: only the members they call. It shows no network content.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The banner view, under the short name and short method names MainActivity calls. It stays
 * empty.
 */
public class f extends FrameLayout {

    public f(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    /**
     * isLoading: whether a request is still pending. The stand-in never has one.
     */
    public boolean a() {
        return false;
    }

    /**
     * loadAd: requests a banner. Nothing to fetch here.
     */
    public void a(AdRequest request) {
    }

    /**
     * resume, from the activity's onResume.
     */
    public void b() {
    }

    /**
     * pause, from the activity's onPause.
     */
    public void c() {
    }

    /**
     * destroy, from the activity's onDestroy.
     */
    public void d() {
    }
}
