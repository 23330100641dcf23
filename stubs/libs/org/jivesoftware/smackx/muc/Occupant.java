// Stands in for smack's Occupant, as listed by MultiUserChat.getModerators().
package org.jivesoftware.smackx.muc;

public class Occupant {
    private final String jid;

    Occupant(String jid) {
        this.jid = jid;
    }

    /** getJid: the occupant's account username. */
    public String getJid() {
        // Smack gives null here when the room hides real JIDs; this stub returns whatever string
        // it was built with.
        return jid;
    }
}
