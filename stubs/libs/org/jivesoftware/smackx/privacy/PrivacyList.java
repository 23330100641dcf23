// Stands in for smack's PrivacyList, a fetched copy of a list on the server.
package org.jivesoftware.smackx.privacy;

import java.util.List;

import org.jivesoftware.smackx.privacy.packet.PrivacyItem;

public class PrivacyList {
    private final List<PrivacyItem> items;

    /**
     * Smack's PrivacyList also takes the list name and its active and default flags.
     */
    PrivacyList(List<PrivacyItem> items) {
        this.items = items;
    }

    /** getItems: a copy; changing it changes nothing on the server until the list is updated. */
    public List<PrivacyItem> getItems() {
        return items;
    }
}
