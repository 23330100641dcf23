// Stands in for smack's SmackException (client-side failure) and its NotConnectedException.
package org.jivesoftware.smack;

public class SmackException extends Exception {
    public SmackException(String message) {
        super(message);
    }

    public static class NotConnectedException extends SmackException {
        public NotConnectedException() {
            super("Not connected to the chat server");
        }
    }
}
