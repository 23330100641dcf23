// Stands in for smack's Presence stanza; with no roster it reaches nobody, so it keeps nothing.
package org.jivesoftware.smack.packet;

public class Presence extends org.jivesoftware.smack.packet.b {

    public Presence(b type) {
    }

    /** Sets the status text. */
    public void a(String status) {
    }

    /** Sets the type. */
    public void a(b type) {
    }

    /** Presence type. */
    public enum b {
        available, unavailable
    }
}
