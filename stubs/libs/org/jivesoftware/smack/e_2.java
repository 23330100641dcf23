// Stands in for smack's ConnectionListener (obfuscated e_2).
package org.jivesoftware.smack;

public interface e_2 {
    void connected(XMPPConnection connection);

    void authenticated(XMPPConnection connection);

    void connectionClosed();

    void connectionClosedOnError(Exception e);

    void reconnectingIn(int seconds);

    void reconnectionSuccessful();

    void reconnectionFailed(Exception e);
}
