/*
 * A chat preference screen built from the settings_chat XML that collects each preference the user
 * changes while it is visible and sends the batch to the server when it pauses. The change
 * listener is registered in onResume and removed in onPause, so only edits made in the foreground
 * are recorded. Keys are stored with "pref_" removed, so "pref_chat_hide_images" is sent as
 * "chat_hide_images".
 */
package com.ralrevan.views;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.ralrevan.R;
import com.ralrevan.RalreVan;
import com.ralrevan.core.AppUtils;

import java.util.HashMap;
import java.util.Map;

public class SettingsChat extends PreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    Activity activity;
    Context context;
    RalreVan app;
    public static String hideImagesPref = "pref_chat_hide_images";
    public static String enterToSendPref = "pref_chat_enter_to_send";
    public static String userStatusPref = "pref_chat_user_status_notification";
    public static String usernameVibratePref = "pref_chat_username_vibrate";
    public static String usernameBackgroundNotificationPref = "pref_chat_username_background_notification";
    /**
     * Maps each stripped key to its latest value, so toggling the same preference twice keeps only
     * the last value. Entries are not removed after saveSettings, so later pauses send them again.
     */
    private HashMap<String, Object> changedSettings = new HashMap<String, Object>();

    public static boolean dirty = false;


    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Activity
        activity = this;
        context = this;
        app = (RalreVan) context.getApplicationContext();

        // Now set the default values
        PreferenceManager.setDefaultValues(getBaseContext(), R.xml.settings_chat, false);

        // Now add the preferences to the preference activity
        addPreferencesFromResource(R.xml.settings_chat);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set up a listener whenever a key changes
        PreferenceManager.getDefaultSharedPreferences(context)
                .registerOnSharedPreferenceChangeListener(this);

        // Set the current activity
        AppUtils.trackActivity(this, true);
    }


    @Override
    public void onPause() {
        super.onPause();

        // Sync the preferences with the server
        if (changedSettings.size() > 0) {
            // Runs only when at least one preference changed since the screen was created.
            app.getServerApi().saveSettings(this, changedSettings);
        }

        // Unregister the listener whenever a key changes
        PreferenceManager.getDefaultSharedPreferences(context)
                .unregisterOnSharedPreferenceChangeListener(this);

        // Remove the current activity
        AppUtils.trackActivity(this, false);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {

        Map<String, ?> preferences = sharedPreferences.getAll();
        // Yields the stored value as whatever type the preference holds, such as a Boolean for a
        // checkbox, or null if the key was removed. replace strips every "pref_", not just a
        // leading one.
        Object preferenceValue = preferences.get(key);

        // Now add the changed setting to the set
        changedSettings.put(key.replace("pref_", ""), preferenceValue);
    }

}
