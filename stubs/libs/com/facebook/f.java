// Stand-in for the Facebook SDK's FacebookSdk (obfuscated f): nothing to initialise.
package com.facebook;

import android.content.Context;

public class f {

    /** sdkInitialize */
    public static void a(Context context) {
    }
}
