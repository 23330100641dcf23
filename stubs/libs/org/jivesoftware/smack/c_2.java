// Stands in for smack's ConnectionConfiguration (obfuscated c_2).
package org.jivesoftware.smack;

import javax.net.ssl.SSLContext;

public class c_2 {
    final String host;

    /** The host is also the service (domain) name; the port goes unused, as there is no network. */
    public c_2(String host, int port) {
        this.host = host;
    }

    /** Security mode: the in-process server needs no transport security, so nothing to set. */
    public void a(a securityMode) {
    }

    /** A boolean setting (presence on login, debugger): nothing to change in-process. */
    public void b(boolean enabled) {
    }

    /** A boolean setting (compression): nothing to change in-process. */
    public void a(boolean enabled) {
    }

    /** Custom SSL context: unused without a network. */
    public void a(SSLContext context) {
    }

    /** Security mode. */
    public enum a {
        required
    }
}
