// Stands in for SmackAndroid, the library's Android set-up.
package org.jivesoftware.smack;

import android.content.Context;

public class SmackAndroid {
    private SmackAndroid() {
    }

    /** init: nothing to set up for the in-process server. */
    public static SmackAndroid init(Context context) {
        return new SmackAndroid();
    }
}
