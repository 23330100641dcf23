// Stand-in for AdGate Media's offer wall (obfuscated a.a): there is no wall to open, so it opens nothing.
package com.adgatemedia.sdk.a;

import android.content.Context;

import java.util.HashMap;

public class a {

    public a(String wallCode, String userId) {
    }

    /** showOfferWall */
    public void a(HashMap<String, String> subIds, Context context) {
    }
}
