// Stands in for smack's XMPPTCPConnection (obfuscated e.c); it reaches InProcessChatServer, not a socket.
package org.jivesoftware.smack.e;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.c_2;

public class c extends XMPPConnection {
    public c(c_2 config) {
        super(config);
    }
}
