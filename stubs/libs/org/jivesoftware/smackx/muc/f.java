// Stands in for smack's Affiliate (obfuscated muc.f), as listed by MultiUserChat.g().
package org.jivesoftware.smackx.muc;

public class f {
    private final String jid;

    f(String jid) {
        this.jid = jid;
    }

    /** The affiliated account's username. */
    public String a() {
        return jid;
    }
}
