// Stand-in for Google Cloud Messaging: delivers a push to the app holding the token as the broadcast its receiver handles.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.iid.InstanceID;

import java.util.Map;

public class GoogleCloudMessaging {

    public static final String INSTANCE_ID_SCOPE = "GCM";

    /**
     * Sends the data, each entry a String extra, to the app holding the token, on the main
     * looper. Returns false for an unknown token.
     */
    public static boolean push(String token, Map<String, String> data) {
        final Context application = InstanceID.findHolder(token);
        if (application == null) {
            return false;
        }
        final Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        intent.setPackage(application.getPackageName());
        for (Map.Entry<String, String> entry : data.entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                application.sendBroadcast(intent);
            }
        });
        return true;
    }
}
