// Stands in for smack's PrivacyListManager (privacy lists kept by InProcessChatServer).
package org.jivesoftware.smackx.privacy;

import java.util.List;

import org.jivesoftware.smack.InProcessChatServer;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.privacy.packet.PrivacyItem;

public class PrivacyListManager {
    private final XMPPConnection connection;

    private PrivacyListManager(XMPPConnection connection) {
        this.connection = connection;
    }

    public static PrivacyListManager getInstanceFor(XMPPConnection connection) {
        // Smack keeps one manager per connection, while this stub makes a new one on every call.
        return new PrivacyListManager(connection);
    }

    /** getPrivacyList: throws when the logged-in user has no list of that name. */
    public PrivacyList getPrivacyList(String name) throws SmackException {
        return new PrivacyList(InProcessChatServer.privacyList(connection, name));
    }

    /** createPrivacyList. */
    public void createPrivacyList(String name, List<PrivacyItem> items) throws SmackException {
        InProcessChatServer.putPrivacyList(connection, name, items);
    }

    /** setActiveListName: from now on this list decides what reaches the user. */
    public void setActiveListName(String name) throws SmackException {
        InProcessChatServer.activatePrivacyList(connection, name);
    }

    /** updatePrivacyList. */
    public void updatePrivacyList(String name, List<PrivacyItem> items) throws SmackException {
        InProcessChatServer.putPrivacyList(connection, name, items);
    }
}
