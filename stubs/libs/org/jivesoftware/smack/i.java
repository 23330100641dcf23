// Stands in for smack's PacketListener (obfuscated i).
package org.jivesoftware.smack;

import org.jivesoftware.smack.packet.b;

public interface i {
    void processPacket(b packet);
}
