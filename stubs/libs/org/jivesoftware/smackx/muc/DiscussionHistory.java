// Stands in for smack's DiscussionHistory.
package org.jivesoftware.smackx.muc;

public class DiscussionHistory {
    /** Negative: no limit asked, the room replays all it keeps. */
    int maxStanzas = -1;

    public DiscussionHistory() {
    }

    /** setMaxStanzas. */
    public void setMaxStanzas(int maxStanzas) {
        this.maxStanzas = maxStanzas;
    }
}
