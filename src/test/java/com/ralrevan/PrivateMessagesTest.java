/*
 * Tests the private messages screen, opened either through a web link handed to
 * ExternalLinkHandler or directly with intent extras. The other user acts through backend calls.
 * Helpers read a message row's text, compute a conversation's unread count as the server reports
 * it, and type and send a message. Cases cover loading older messages, the send icon appearing
 * only with text, how the server stores and marks sent text, and the error toasts for an unknown
 * user or a down server. They also cover a reload through the refresh menu item.
 */
package com.ralrevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrevan.core.AppUtils;
import com.ralrevan.server.Backend;
import com.ralrevan.views.ExternalLinkHandler;
import com.ralrevan.views.PrivateMessages;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PrivateMessagesTest {

    @Before
    public void setUp() {
        AppHarness.startServer();
    }

    /** Opens the conversation with the user through a link, as the browser would. */
    static PrivateMessages openByLink(String username) {
        // The conversation is opened by a view intent whose path ends with the username, and the
        // PrivateMessages screen the handler starts is returned.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:8089/messaging/conversations/" + username));
        return AppHarness.next(AppHarness.launch(ExternalLinkHandler.class, view), PrivateMessages.class);
    }

    /** The text of the message row at the position (the header is row 0). */
    static String row(PrivateMessages screen, int position) {
        ListView list = screen.findViewById(R.id.lv_private_messages);
        // Rows exist as children only after Robolectric populates the list.
        shadowOf(list).populateItems();
        return ((TextView) list.getChildAt(position).findViewById(R.id.tv_message_content)).getText().toString();
    }

    /** The unread count of the user's conversation, as the server tells it. */
    static int unread(String sid) throws Exception {
        // Reads the first conversation under data, which suffices where each session here has a
        // single conversation. Unread is message_count minus read_count, so one message with none
        // read gives 1.
        JSONObject data = new JSONObject(Backend.call(sid, "getConversations")).getJSONObject("data");
        JSONObject conversation = data.getJSONObject(data.keys().next());
        return conversation.getInt("message_count") - conversation.getInt("read_count");
    }

    @Test
    public void aLinkOpensTheConversationThatLoadsMoreAndSendsText() throws Exception {
        Backend.loginCookie("alice", "secret", AppUtils.getDeviceUniqueId(AppHarness.app()));
        String bob = Backend.loginCookie("bob", "secret", "bobs-phone");
        ConversationsTest.send(bob, "alice", "The first of all");
        // A second older than the rest, as "Load more" asks for what is older than the oldest shown
        Thread.sleep(1100);
        for (int i = 1; i <= 20; i++) {
            // With twenty newer messages, the first one falls outside the first page.
            ConversationsTest.send(bob, "alice", "Message " + i);
        }
        AppHarness.startLoggedIn("alice");
        PrivateMessages screen = openByLink("bob");
        ListView list = screen.findViewById(R.id.lv_private_messages);
        // 21 rows are the header plus the 20 newest messages.
        AppHarness.waitFor("the newest messages", () -> list.getAdapter().getCount() == 21);
        // The screen resolved bob's id from the username in the link.
        assertEquals("2", screen.conversantId);
        // Row 1, just under the header, holds the oldest message loaded.
        assertEquals("Message 1", row(screen, 1));

        // Load more adds the single older message, which takes row 1.
        screen.findViewById(R.id.btn_load_more).performClick();
        AppHarness.waitFor("the older message", () -> list.getAdapter().getCount() == 22);
        assertEquals("The first of all", row(screen, 1));

        EditText input = screen.findViewById(R.id.et_message_input);
        // The send icon is hidden while the input is empty and appears once it has text.
        assertEquals(View.GONE, screen.findViewById(R.id.iv_message_send).getVisibility());
        input.setText("Fish & chips at 5?");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.iv_message_send).getVisibility());
        screen.findViewById(R.id.iv_message_send).performClick();
        // The input is cleared as soon as send is tapped, before the server answers.
        assertEquals("", input.getText().toString());
        // The server stores the ampersand escaped as &amp;, so its answers are searched for the
        // escaped text.
        AppHarness.waitFor("bob to have it", () -> Backend.call(bob, "getConversations").contains("Fish &amp; chips at 5?"));
        assertEquals(1, unread(bob));
        // Fetching the messages as bob marks them read, which brings the unread count from 1 to 0.
        assertTrue(Backend.call(bob, "getMessages", "username", "alice", "last", "500").contains("Fish &amp; chips at 5?"));
        assertEquals(0, unread(bob));
        // Header, 21 received messages and the sent one put the sent message at row 22, shown
        // unescaped.
        assertEquals("Fish & chips at 5?", row(screen, 22));
    }

    /** Types the text and taps send. */
    static void type(PrivateMessages screen, String text) {
        ((EditText) screen.findViewById(R.id.et_message_input)).setText(text);
        screen.findViewById(R.id.iv_message_send).performClick();
    }

    @Test
    public void failuresShowTheCodesToasts() {
        Backend.loginCookie("bob", "secret", "bobs-phone");
        AppHarness.startLoggedIn("alice");
        // No user is named nobody, so the lookup fails with its toast; sending then fails at once
        // with the contact toast, without a server call being awaited.
        PrivateMessages nobody = openByLink("nobody");
        AppHarness.waitFor("the lookup error", () -> "Couldn't get the selected user's details, please try again".equals(ShadowToast.getTextOfLatestToast()));
        type(nobody, "Hello?");
        assertEquals("There was a problem contacting this user, please try again", ShadowToast.getTextOfLatestToast());

        Backend.setDown(true);
        // These extras carry the id and username, so the screen needs no lookup and only the fetch
        // and the send can fail.
        Intent fromList = new Intent(AppHarness.app(), PrivateMessages.class).putExtra("conversant_id", "2")
                .putExtra("conversant_username", "bob").putExtra("source_type", "activity");
        PrivateMessages bob = AppHarness.launch(PrivateMessages.class, fromList);
        AppHarness.waitFor("the fetch error", () -> "Couldn't get this conversation, please try again".equals(ShadowToast.getTextOfLatestToast()));
        type(bob, "Hello?");
        AppHarness.waitFor("the send error", () -> "There was an error sending the message, please try again".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void openedBareOrAfterAFailedFetchTheScreenStillLoads() {
        Backend.loginCookie("alice", "secret", AppUtils.getDeviceUniqueId(AppHarness.app()));
        ConversationsTest.send(Backend.loginCookie("bob", "secret", "bobs-phone"), "alice", "Are you there?");
        AppHarness.startLoggedIn("alice");
        // Started with no extras at all, the screen stays open instead of finishing.
        assertFalse(AppHarness.launch(PrivateMessages.class, new Intent(AppHarness.app(), PrivateMessages.class)).isFinishing());

        Backend.setDown(true);
        PrivateMessages screen = AppHarness.launch(PrivateMessages.class, new Intent(AppHarness.app(), PrivateMessages.class)
                .putExtra("conversant_id", "2").putExtra("conversant_username", "bob").putExtra("source_type", "activity"));
        AppHarness.waitForToast("Couldn't get this conversation, please try again");
        Backend.setDown(false);
        // After a failed fetch, the refresh menu item loads the conversation: the header plus the
        // one message.
        shadowOf(screen).clickMenuItem(R.id.refresh_messages);
        AppHarness.waitFor("the message", () -> ((ListView) screen.findViewById(R.id.lv_private_messages)).getAdapter().getCount() == 2);
        assertEquals("Are you there?", row(screen, 1));
    }
}
