/*
 * Stand-in for the Google Mobile Ads SDK (a network ad service), written from its callers in
 * this app: only the members they call. It shows no network content.
 */
package com.google.android.gms.ads;

/**
 * The size of a banner.
 */
public class AdSize {

    /**
     * The banner size MainActivity asks for.
     */
    public static final AdSize BANNER = new AdSize();

    /**
     * Holds no width or height, unlike the SDK's 320 by 50 dp banner.
     */
    private AdSize() {
    }
}
