// Stand-in for Google Mobile Ads' InterstitialAd (obfuscated d): loads at once and shows nothing.
package com.google.android.gms.ads;

import android.content.Context;

/**
 * An interstitial ad. Loading succeeds at once; showing displays nothing and uses the ad up, so
 * it has to be loaded again before the next show.
 */
public class d {
    private String adUnitId;
    private boolean loaded;

    public d(Context context) {
    }

    /** getAdUnitId */
    public String a() {
        return adUnitId;
    }

    /** setAdUnitId */
    public void a(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** loadAd */
    public void a(b_2 request) {
        loaded = true;
    }

    /** isLoaded */
    public boolean b() {
        return loaded;
    }

    /** show */
    public void c() {
        loaded = false;
    }
}
