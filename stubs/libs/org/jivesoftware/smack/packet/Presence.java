// Stands in for smack's Presence stanza; with no roster it reaches nobody, so it keeps nothing.
package org.jivesoftware.smack.packet;

public class Presence extends Packet {

    public Presence(Type type) {
    }

    /** setStatus: the status text. */
    public void setStatus(String status) {
    }

    /** setType. */
    public void setType(Type type) {
    }

    /** Presence type. */
    public enum Type {
        available, unavailable
    }
}
