// Stands in for smack's SmackConfiguration.
package org.jivesoftware.smack;

public class SmackConfiguration {
    private SmackConfiguration() {
    }

    /** getDefaultPacketReplyTimeout: in milliseconds. */
    public static int getDefaultPacketReplyTimeout() {
        return 5000;
    }
}
