// Stand-in for Google Analytics' Tracker: its switches are accepted and nothing is sent.
package com.google.android.gms.analytics;

public class Tracker {

    /** An enable* switch (exception reporting, advertising id or auto activity tracking). */
    public void a(boolean enabled) {
    }

    public void b(boolean enabled) {
    }

    public void c(boolean enabled) {
    }
}
