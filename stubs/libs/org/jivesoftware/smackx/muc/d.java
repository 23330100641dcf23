// Stands in for smack's HostedRoom (obfuscated muc.d).
package org.jivesoftware.smackx.muc;

public class d {
    private final String jid;
    private final String name;

    d(String jid, String name) {
        this.jid = jid;
        this.name = name;
    }

    /** "<name>@sosa.<service>". */
    public String a() {
        return jid;
    }

    /** The room's local part. */
    public String b() {
        return name;
    }
}
