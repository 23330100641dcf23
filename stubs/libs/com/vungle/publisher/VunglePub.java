// Stand-in for Vungle's VunglePub: it has no ads, so playing one does nothing.
package com.vungle.publisher;

import android.content.Context;

public class VunglePub {
    private static VunglePub instance;

    public static synchronized VunglePub getInstance() {
        if (instance == null) {
            instance = new VunglePub();
        }
        return instance;
    }

    public void init(Context context, String appId) {
    }

    /** The listener type has no callbacks to call. */
    public void setEventListeners(EventListener listener) {
    }

    public void playAd(AdConfig config) {
    }
}
