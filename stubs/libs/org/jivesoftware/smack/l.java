// Stands in for smack's SmackConfiguration (obfuscated l).
package org.jivesoftware.smack;

public class l {
    private l() {
    }

    /** Default packet reply timeout in milliseconds. */
    public static int b() {
        return 5000;
    }
}
