// Stands in for smack's Message stanza (room messages only).
package org.jivesoftware.smack.packet;

public class Message extends Packet {
    private final String from;
    private final String body;

    public Message(String from, String body) {
        this.from = from;
        this.body = body;
    }

    /** getBody. */
    public String getBody() {
        return body;
    }

    /** getFrom: the sender, "<room jid>/<nickname>". */
    public String getFrom() {
        return from;
    }
}
