/*
 * Tests the private conversations list and how it leads to one conversation, with other accounts
 * sending through the backend's sendMessage call. The list must put the conversation with unread
 * messages first and show its latest text and unread count. A pull gesture (pull) or the menu item
 * must refresh it, and unread reads the count off the laid-out rows. A second test checks the
 * error text while the backend is down and the empty-list text after it is back.
 */
package com.ralrevan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrevan.core.AppUtils;
import com.ralrevan.server.Backend;
import com.ralrevan.views.Home;
import com.ralrevan.views.PrivateConversations;
import com.ralrevan.views.PrivateMessages;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConversationsTest {

    @Before
    public void setUp() {
        AppHarness.startServer();
    }

    /** Another user's phone sends a message, URL-encoded as the app does. */
    static String send(String sid, String to, String text) {
        // The text is URL-encoded as UTF-8. display_unique is the md5 of recipient plus text, so
        // identical texts to the same user share a value.
        return Backend.call(sid, "sendMessage", "message", URLEncoder.encode(text, StandardCharsets.UTF_8), "user", to,
                "display_unique", AppUtils.md5(to + text));
    }

    /** Pulls the list down, as a finger would. */
    static void pull(View layout) {
        // The gesture goes down at y=10, moves to y=500 at 50 ms and lifts at 100 ms, a 490-pixel
        // downward drag from near the top.
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 100, 500, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 100, 500, 0));
    }

    /** The unread count shown in the row of the user, or "" when none shows. */
    static String unread(ListView rows, String username) {
        shadowOf(rows).populateItems();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (username.equals(((TextView) row.findViewById(R.id.tv_conversation_username)).getText().toString())) {
                TextView count = row.findViewById(R.id.tv_conversation_message_count);
                // A hidden count gives "". No row with that username gives null, which callers can
                // tell apart from "".
                return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "";
            }
        }
        return null;
    }

    @Test
    public void theListShowsUnreadFirstRefreshesAndOpensTheConversation() {
        // Alice's backend session uses the same device id the app reports for itself.
        String alice = Backend.loginCookie("alice", "secret", AppUtils.getDeviceUniqueId(AppHarness.app()));
        String bob = Backend.loginCookie("bob", "secret", "bobs-phone");
        String carol = Backend.loginCookie("carol", "secret", "carols-phone");
        send(carol, "alice", "Old news");
        // Alice reads carol's message through the backend so it no longer counts as unread. Bob's
        // two later messages stay unread, giving "2" and putting bob first.
        Backend.call(alice, "getMessages", "username", "carol");
        send(bob, "alice", "Hello Alice");
        send(bob, "alice", "Are you there?");

        Home home = AppHarness.startLoggedIn("alice");
        shadowOf(home).clickMenuItem(R.id.messaging);
        PrivateConversations list = AppHarness.next(home, PrivateConversations.class);
        ListView rows = list.findViewById(R.id.lv_private_conversations);
        AppHarness.waitFor("the conversations", () -> rows.getAdapter().getCount() == 2);
        shadowOf(rows).populateItems();
        View first = rows.getChildAt(0);
        assertEquals("bob", ((TextView) first.findViewById(R.id.tv_conversation_username)).getText().toString());
        assertEquals("Are you there?", ((TextView) first.findViewById(R.id.tv_conversation_preview)).getText().toString());
        assertEquals("2", unread(rows, "bob"));
        assertEquals("", unread(rows, "carol"));

        // Read on alice's other phone: a pull brings the read count
        String tablet = Backend.loginCookie("alice", "secret", "alices-tablet");
        // The tablet session is authenticated and then reads bob's messages. Only a refresh of the
        // list shows bob's count cleared.
        Backend.call(tablet, "authenticateSession", "password", "secret");
        Backend.call(tablet, "getMessages", "username", "bob");
        pull(list.findViewById(R.id.srl_swipe_container));
        assertEquals("Refreshing conversations...", ShadowToast.getTextOfLatestToast());
        AppHarness.waitFor("bob's messages read", () -> "".equals(unread(rows, "bob")));

        shadowOf(list).clickMenuItem(R.id.refresh_conversations);
        assertEquals("Refreshing conversations...", ShadowToast.getTextOfLatestToast());
        AppHarness.waitFor("the conversations again", () -> rows.getVisibility() == View.VISIBLE && rows.getAdapter().getCount() == 2);

        rows.performItemClick(rows.getChildAt(0), 0, 0);
        PrivateMessages messages = AppHarness.next(list, PrivateMessages.class);
        // The conversation opened is bob's, identified by the id "2" and the username that
        // PrivateMessages exposes.
        assertEquals("2", messages.conversantId);
        assertEquals("bob", messages.conversantUsername);
        ListView shown = messages.findViewById(R.id.lv_private_messages);
        AppHarness.waitFor("bob's messages", () -> shown.getAdapter().getCount() == 3);
    }

    @Test
    public void aFailureAndNoConversationsShowTheirTexts() {
        Home home = AppHarness.startLoggedIn("alice");
        // The backend goes down before the list opens, so its first load fails and shows the error
        // text.
        Backend.setDown(true);
        shadowOf(home).clickMenuItem(R.id.messaging);
        PrivateConversations list = AppHarness.next(home, PrivateConversations.class);
        TextView text = list.findViewById(R.id.tv_message);
        AppHarness.waitFor("the error", () -> "There was a problem getting your conversations".equals(text.getText().toString()));

        Backend.setDown(false);
        pull(list.findViewById(R.id.srl_swipe_container));
        // The pull shows the stored list at once, and the answer shows it again
        text.setText("");
        AppHarness.waitFor("no conversations", () -> "You don't have any conversations".equals(text.getText().toString()));
        assertEquals(View.VISIBLE, text.getVisibility());
    }
}
