// Stands in for smack's Affiliate, as listed by MultiUserChat.getOwners().
package org.jivesoftware.smackx.muc;

public class Affiliate {
    private final String jid;

    Affiliate(String jid) {
        this.jid = jid;
    }

    /** getJid: the affiliated account's username. */
    public String getJid() {
        return jid;
    }
}
