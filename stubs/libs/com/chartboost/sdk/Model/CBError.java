// Stand-in for Chartboost's CBError: the error kinds its delegate is told about.
package com.chartboost.sdk.Model;

public class CBError {

    public enum CBImpressionError {
        /**
         * Chartboost defines many more impression errors.
         */
        NO_AD_FOUND
    }

    public enum CBClickError {
        INTERNAL
    }
}
