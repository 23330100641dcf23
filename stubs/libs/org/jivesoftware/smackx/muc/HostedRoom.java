// Stands in for smack's HostedRoom.
package org.jivesoftware.smackx.muc;

public class HostedRoom {
    private final String jid;
    private final String name;

    HostedRoom(String jid, String name) {
        this.jid = jid;
        this.name = name;
    }

    /** getJid: "<name>@sosa.<service>". */
    public String getJid() {
        return jid;
    }

    /** getName: the room's local part. */
    public String getName() {
        return name;
    }
}
