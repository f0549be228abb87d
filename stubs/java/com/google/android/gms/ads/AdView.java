/*
 * Stand-in for the Google Mobile Ads SDK (a network ad service), written from its callers in
 * this app: only the members they call. It shows no network content.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The banner view. It stays empty.
 */
public class AdView extends FrameLayout {

    public AdView(Context context) {
        super(context);
    }

    /**
     * The size is dropped, so the view does not take the banner's size as the SDK's view does.
     */
    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    /**
     * Whether a request is still pending. The stand-in never has one.
     */
    public boolean isLoading() {
        return false;
    }

    /**
     * Requests a banner. Nothing to fetch here.
     */
    public void loadAd(AdRequest request) {
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
    }
}
