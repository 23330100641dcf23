// Stand-in for Google Maps' MapsInitializer: there is nothing to set up.
package com.google.android.gms.maps;

import android.content.Context;

public class MapsInitializer {

    /** Returns 0, the success code. */
    public static int initialize(Context context) {
        return 0;
    }
}
