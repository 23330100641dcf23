// Stands in for smack's DiscussionHistory (obfuscated muc.c).
package org.jivesoftware.smackx.muc;

public class c {
    /** Negative: no limit asked, the room replays all it keeps. */
    int maxStanzas = -1;

    public c() {
    }

    /** setMaxStanzas. */
    public void a(int maxStanzas) {
        this.maxStanzas = maxStanzas;
    }
}
