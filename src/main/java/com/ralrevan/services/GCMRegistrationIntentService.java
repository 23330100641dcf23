package com.ralrevan.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.ralrevan.RalreVan;
import com.ralrevan.api.ApiCallback;
import com.ralrevan.core.AppUtils;
import com.ralrevan.core.SessionState;

/**
 * Gets the device's push token, stores it for AppUtils.getGcmToken and, for a signed-in user,
 * sends it to the server with the device data.
 */
public class GCMRegistrationIntentService extends IntentService {

    /** The sender the pushes come from */
    static final String SENDER_ID = "YOUR_SENDER_ID";
    /** The preference the token is stored under */
    static final String TOKEN_PREF = "gcm_token";

    public GCMRegistrationIntentService() {
        super("GCMRegistrationIntentService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // ApiService reports the registration state through the application's gcmService
        ((RalreVan) getApplication()).gcmService = this;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        RalreVan app = (RalreVan) getApplication();
        try {
            // A blocking network call; it may run here because onHandleIntent runs on the
            // service's worker thread.
            String token = InstanceID.getInstance(this).getToken(SENDER_ID, GoogleCloudMessaging.INSTANCE_ID_SCOPE);
            // Stored before the sign-in check, so a token obtained while signed out is still kept
            // for later.
            SessionState.setStringPreference(this, TOKEN_PREF, token);
            // Without a signed-in user there is no session to register; Home sends the token
            // with its own sync after login.
            if (AppUtils.getUser(this) == null) {
                return;
            }
            app.getServerApi().syncPushService(new ApiCallback());
        } catch (Exception e) {
            // On failure nothing is stored, and any previously stored token remains.
            Log.e("GCMRegistration", "No push token: " + e.getMessage());
        }
    }

    /** ApiService reports the server's registration state; nothing here depends on it. */
    public void setRegistered(boolean registered) {
    }
}
