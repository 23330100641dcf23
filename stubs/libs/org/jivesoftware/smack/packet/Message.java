// Stands in for smack's Message stanza (room messages only).
package org.jivesoftware.smack.packet;

public class Message extends b {
    private final String from;
    private final String body;

    public Message(String from, String body) {
        this.from = from;
        this.body = body;
    }

    /** The body. */
    public String e() {
        return body;
    }

    /** The sender: "<room jid>/<nickname>". */
    public String l() {
        return from;
    }
}
