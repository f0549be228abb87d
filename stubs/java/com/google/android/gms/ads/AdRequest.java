/*
 * Stand-in for the Google Mobile Ads SDK (a network ad service), written from its callers in
 * this app: only the members they call. It shows no network content.
 */
package com.google.android.gms.ads;

/**
 * A request for an ad; carries nothing here.
 */
public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
