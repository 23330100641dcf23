// Stand-in for Pollfish's PollFish: there are no surveys, so set-up reports "not available" on the main thread.
package com.pollfish.main;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.pollfish.constants.Position;
import com.pollfish.interfaces.PollfishClosedListener;
import com.pollfish.interfaces.PollfishOpenedListener;
import com.pollfish.interfaces.PollfishSurveyCompletedListener;
import com.pollfish.interfaces.PollfishSurveyNotAvailableListener;
import com.pollfish.interfaces.PollfishSurveyReceivedListener;
import com.pollfish.interfaces.PollfishUserNotEligibleListener;

public class PollFish {

    /**
     * Only notAvailableListener is used, and it is called later on the main thread; unlike
     * Pollfish, the key, position and padding are ignored and no survey is requested.
     */
    public static void customInit(Activity activity, String apiKey, Position position, int padding,
            PollfishSurveyReceivedListener receivedListener,
            PollfishSurveyNotAvailableListener notAvailableListener,
            PollfishSurveyCompletedListener completedListener,
            PollfishOpenedListener openedListener,
            PollfishClosedListener closedListener,
            PollfishUserNotEligibleListener notEligibleListener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (notAvailableListener != null) {
                notAvailableListener.onPollfishSurveyNotAvailable();
            }
        });
    }
}
