// Stand-in for Appnext's RewardedVideo: loads at once, shows nothing, and reports loaded and closed on the main thread.
package com.appnext.ads.fullscreen;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.appnext.core.callbacks.OnAdClosed;
import com.appnext.core.callbacks.OnAdLoaded;

/**
 * loadAd reports adLoaded; showAd plays nothing and reports onAdClosed.
 */
public class RewardedVideo {
    private OnAdLoaded onAdLoaded;
    private OnAdClosed onAdClosed;

    public RewardedVideo(Context context, String placementId) {
    }

    /** The ids would tag rewards on the ad network; there is none here. */
    public void setRewardsUserId(String userId) {
    }

    public void setRewardsCustomParameter(String parameter) {
    }

    public void setOnAdLoadedCallback(OnAdLoaded callback) {
        onAdLoaded = callback;
    }

    public void setOnAdClosedCallback(OnAdClosed callback) {
        onAdClosed = callback;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (onAdLoaded != null) {
                onAdLoaded.adLoaded();
            }
        });
    }

    /**
     * Appnext plays a video here; this stub shows nothing and only reports closed.
     */
    public void showAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (onAdClosed != null) {
                onAdClosed.onAdClosed();
            }
        });
    }
}
