// Stands in for smack's XMPPConnection; every connection talks to the one InProcessChatServer.
package org.jivesoftware.smack;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class XMPPConnection {
    final ConnectionConfiguration config;
    final List<ConnectionListener> listeners = new CopyOnWriteArrayList<>();
    /** Written under the server's lock. */
    volatile boolean connected;
    /** The logged-in user, kept while the connection is down so a reconnection logs in again. */
    volatile String user;
    String password;

    /** What arrives from the server is handled on this connection's own thread, in order. */
    private final ThreadPoolExecutor inbox = new ThreadPoolExecutor(0, 1, 5, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(), r -> {
                Thread thread = new Thread(r, "chat-connection");
                thread.setDaemon(true);
                return thread;
            });

    protected XMPPConnection(ConnectionConfiguration config) {
        this.config = config;
    }

    /** isConnected. */
    public boolean isConnected() {
        return connected;
    }

    /** connect: reaches the in-process server whatever the host. */
    public void connect() throws SmackException {
        InProcessChatServer.connect(this);
    }

    /** addConnectionListener. */
    public void addConnectionListener(ConnectionListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** sendPacket: there is no roster here, so a presence reaches nobody. */
    public void sendPacket(org.jivesoftware.smack.packet.Packet packet) throws SmackException.NotConnectedException {
        if (!connected) {
            throw new SmackException.NotConnectedException();
        }
    }

    /** login. */
    public void login(String username, String password, String resource) throws SmackException {
        // The resource is ignored here, while smack binds it to the session.
        InProcessChatServer.login(this, username, password);
    }

    /** getServiceName: the host the configuration names. */
    public String getServiceName() {
        return config.host;
    }

    void post(Runnable delivery) {
        inbox.execute(delivery);
    }
}
