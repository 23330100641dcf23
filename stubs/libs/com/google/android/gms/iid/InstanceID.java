// Stand-in for Google Play services' instance ID (push messaging tokens): issues one token per app install.
package com.google.android.gms.iid;

import android.content.Context;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class InstanceID {

    /** Token -> the application that holds it. */
    static final Map<String, WeakReference<Context>> holders = new HashMap<String, WeakReference<Context>>();

    final Context application;

    InstanceID(Context application) {
        this.application = application;
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context.getApplicationContext());
    }

    /**
     * The application's token: the one it was given before, or a new one.
     */
    public String getToken(String authorizedEntity, String scope) throws IOException {
        // authorizedEntity and scope are ignored: unlike Play services, one token serves every
        // sender and scope.
        synchronized (holders) {
            for (Map.Entry<String, WeakReference<Context>> holder : holders.entrySet()) {
                if (holder.getValue().get() == application) {
                    return holder.getKey();
                }
            }
            String token = UUID.randomUUID().toString();
            holders.put(token, new WeakReference<Context>(application));
            return token;
        }
    }

    /**
     * The application holding the token, or null for an unknown token.
     */
    public static Context findHolder(String token) {
        synchronized (holders) {
            WeakReference<Context> holder = holders.get(token);
            return holder != null ? holder.get() : null;
        }
    }
}
