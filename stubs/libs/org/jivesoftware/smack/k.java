// Stands in for SmackAndroid (obfuscated k), the library's Android set-up.
package org.jivesoftware.smack;

import android.content.Context;

public class k {
    private k() {
    }

    /** Nothing to set up for the in-process server. */
    public static k a(Context context) {
        return new k();
    }
}
