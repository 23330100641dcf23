// Stand-in for Google Mobile Ads' InterstitialAd: loads at once and shows nothing.
package com.google.android.gms.ads;

import android.content.Context;

/**
 * An interstitial ad. Loading succeeds at once; showing displays nothing and uses the ad up, so
 * it has to be loaded again before the next show.
 */
public class InterstitialAd {
    private String adUnitId;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
        // Google's loads asynchronously; here isLoaded turns true at once.
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        loaded = false;
    }
}
