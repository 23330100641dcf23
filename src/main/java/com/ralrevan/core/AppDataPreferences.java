package com.ralrevan.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's preferences, the same store the SessionState preference helpers use.
 */
public class AppDataPreferences {

    SharedPreferences preferences;

    public AppDataPreferences(Context context) {
        // This is the default shared preferences, the same object AppUtils.getPreferences returns.
        this.preferences = AppUtils.getPreferences(context);
    }
}
