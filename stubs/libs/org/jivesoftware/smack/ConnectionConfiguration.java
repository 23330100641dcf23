// Stands in for smack's ConnectionConfiguration.
package org.jivesoftware.smack;

import javax.net.ssl.SSLContext;

public class ConnectionConfiguration {
    final String host;

    /** The host is also the service (domain) name; the port goes unused, as there is no network. */
    public ConnectionConfiguration(String host, int port) {
        this.host = host;
    }

    /** setSecurityMode: the in-process server needs no transport security, so nothing to set. */
    public void setSecurityMode(SecurityMode securityMode) {
    }

    /** setSendPresence (presence on login): nothing to change in-process. */
    public void setSendPresence(boolean enabled) {
    }

    /** setCompressionEnabled: nothing to change in-process. */
    public void setCompressionEnabled(boolean enabled) {
    }

    /** setCustomSSLContext: unused without a network. */
    public void setCustomSSLContext(SSLContext context) {
    }

    /** Security mode. */
    public enum SecurityMode {
        /**
         * Smack defines more security modes than required.
         */
        required
    }
}
