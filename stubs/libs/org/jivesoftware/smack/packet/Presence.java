// Stands in for smack's Presence stanza.
package org.jivesoftware.smack.packet;

public class Presence extends org.jivesoftware.smack.packet.b {
    private b type;
    private String status;

    public Presence(b type) {
        this.type = type;
    }

    /** Sets the status text. */
    public void a(String status) {
        this.status = status;
    }

    /** Sets the type. */
    public void a(b type) {
        this.type = type;
    }

    /** Presence type. */
    public enum b {
        available, unavailable
    }
}
