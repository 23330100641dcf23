// Stands in for smack's Packet (obfuscated packet.b), the base of every stanza.
package org.jivesoftware.smack.packet;

public abstract class b {
}
