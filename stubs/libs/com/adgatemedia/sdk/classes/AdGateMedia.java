// Stand-in for AdGate Media's offer wall: there is no wall to open, so it opens nothing.
package com.adgatemedia.sdk.classes;

import android.content.Context;

import java.util.HashMap;

public class AdGateMedia {

    public AdGateMedia(String wallCode, String userId) {
    }

    /**
     * Opens no wall, unlike AdGate Media's.
     */
    public void showOfferWall(HashMap<String, String> subIds, Context context) {
    }
}
