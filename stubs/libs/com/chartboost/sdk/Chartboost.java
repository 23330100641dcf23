// Stand-in for Chartboost's static SDK entry: rewarded videos cache and play at once, show nothing, and report to the delegate on the main thread.
package com.chartboost.sdk;

import android.os.Handler;
import android.os.Looper;

/**
 * cacheRewardedVideo reports didCacheRewardedVideo; showRewardedVideo, if the delegate allows it,
 * reports didDisplayRewardedVideo, didCompleteRewardedVideo with a reward of 0, then
 * didCloseRewardedVideo. No view is ever shown.
 */
public class Chartboost {
    private static ChartboostDelegate delegate;

    /** The id would tag rewards on the ad network; there is none here. */
    public static void setCustomId(String customId) {
    }

    public static void setDelegate(ChartboostDelegate chartboostDelegate) {
        delegate = chartboostDelegate;
    }

    public static void cacheRewardedVideo(String location) {
        onMain(() -> {
            if (delegate != null) {
                delegate.didCacheRewardedVideo(location);
            }
        });
    }

    public static boolean isAnyViewVisible() {
        return false;
    }

    public static void showRewardedVideo(String location) {
        onMain(() -> {
            if (delegate != null && delegate.shouldDisplayRewardedVideo(location)) {
                delegate.didDisplayRewardedVideo(location);
                // Chartboost passes the configured reward here; this stub always passes 0 and
                // shows no video.
                delegate.didCompleteRewardedVideo(location, 0);
                delegate.didCloseRewardedVideo(location);
            }
        });
    }

    private static void onMain(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
