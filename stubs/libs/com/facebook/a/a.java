// Stand-in for the Facebook SDK's AppEventsLogger (obfuscated a.a): records nothing.
package com.facebook.a;

import android.content.Context;

public class a {

    /** activateApp */
    public static void a(Context context) {
    }
}
