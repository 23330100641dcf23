// Stands in for smack's PrivacyItem (jid items only).
package org.jivesoftware.smackx.privacy.packet;

public class PrivacyItem {
    private final String value;
    private final boolean allow;

    /** Items are checked in list order; the order number is not used. */
    public PrivacyItem(Type type, String value, boolean allow, int order) {
        this.value = value;
        this.allow = allow;
    }

    /** getValue: the jid. */
    public String getValue() {
        return value;
    }

    /** isAllow. */
    public boolean isAllow() {
        return allow;
    }

    /**
     * Smack also has group and subscription types.
     */
    public enum Type {
        jid
    }
}
