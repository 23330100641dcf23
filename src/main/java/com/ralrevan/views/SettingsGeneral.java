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

/**
 * General preferences screen that collects changed keys while visible and sends them to the server
 * on pause.
 */
public class SettingsGeneral extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	
	Activity activity;
	Context context;
	RalreVan app;
	public static String messageNotificationsPref = "general_message_notifications";
	public static boolean notificationsEnabled = true;
	public static String enableEmbedsPref = "general_enable_embeds";
	/**
	 * These keys have no "pref_" prefix, so the replace leaves them unchanged. For example,
	 * "general_enable_embeds" is sent as is.
	 */
	private HashMap<String, Object> changedSettings = new HashMap<String, Object>();
	
	public static boolean dirty= false;


	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Activity
		activity = this;
		context = this;
		app= (RalreVan) context.getApplicationContext();

	    // Now set the default values
		PreferenceManager.setDefaultValues(getBaseContext(),
				R.xml.settings_screen, false);
		
		//Now add the preferences to the preference activity
		addPreferencesFromResource(R.xml.settings_screen);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Setup a listener whenever a key changes
		PreferenceManager.getDefaultSharedPreferences(context)
				.registerOnSharedPreferenceChangeListener(this);

        // Set the current activity
        AppUtils.trackActivity(this, true);
	}

	@Override
	public void onPause() {
		super.onPause();

        // Sync the preferences with the server
		System.out.print("PAUSING SETTINGS: " + changedSettings.size() + "\n");
		// The sync is skipped when nothing has changed. The map is never cleared, so earlier
		// changes are sent again on each later pause.
		if(changedSettings.size() > 0){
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
		Object preferenceValue = preferences.get(key);
		
		System.out.println("changed " + key);
		
		// Now add the changed setting to the set
		changedSettings.put(key.replace("pref_", ""), preferenceValue);
	}

}
