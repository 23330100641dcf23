// Stands in for smack's Occupant (obfuscated muc.a), as listed by MultiUserChat.f().
package org.jivesoftware.smackx.muc;

public class a {
    private final String jid;

    a(String jid) {
        this.jid = jid;
    }

    /** The occupant's account username. */
    public String a() {
        return jid;
    }
}
