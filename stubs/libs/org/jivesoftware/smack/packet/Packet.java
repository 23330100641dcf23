// Stands in for smack's Packet, the base of every stanza.
package org.jivesoftware.smack.packet;

public abstract class Packet {
}
