// Stand-in for Google Analytics' Tracker: its switches are accepted and nothing is sent.
package com.google.android.gms.analytics;

public class Tracker {

    public void enableExceptionReporting(boolean enabled) {
    }

    public void enableAutoActivityTracking(boolean enabled) {
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
    }
}
