// Stand-in for Vungle's VunglePub (obfuscated g_2): it has no ads, so playing one does nothing.
package com.vungle.publisher;

import android.content.Context;

public class g_2 {
    private static g_2 instance;

    /** getInstance */
    public static synchronized g_2 a() {
        if (instance == null) {
            instance = new g_2();
        }
        return instance;
    }

    /** init */
    public void b(Context context, String appId) {
    }

    /** setEventListeners: the listener type has no callbacks to call. */
    public void a(d_2 listener) {
    }

    /** playAd */
    public void a(a_2 config) {
    }
}
