// Stands in for smack's XMPPTCPConnection; it reaches InProcessChatServer, not a socket.
package org.jivesoftware.smack.tcp;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;

public class XMPPTCPConnection extends XMPPConnection {
    public XMPPTCPConnection(ConnectionConfiguration config) {
        super(config);
    }
}
