/*
 * Tests the menu shown for a chat user, opened by long-pressing a message row or by tapping a name
 * in the Users tab, and reuses ChatTest's helpers for the other phones and the chat screen.
 * userMenu, items and choose find menu entries by their text, so entry order matters only where a
 * test asserts the joined list. Alice sees five entries for bob, three for herself, and seven for
 * bob once she owns the room. giveReason fills in the reason dialog that Kick and Ban open.
 */
package com.ralrevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.ralrevan.views.Home;
import com.ralrevan.views.PrivateMessages;
import com.ralrevan.views.ProfileDetails;

import java.util.Arrays;
import java.util.List;

import org.jivesoftware.smack.InProcessChatServer;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChatUserActionsTest {

    @Before
    public void setUp() {
        AppHarness.startServer();
    }

    /** Taps a user in the Users tab; returns the user menu. */
    static AlertDialog userMenu(Home home, String username) {
        home.findViewById(R.id.btn_public_chat_nav_users).performClick();
        // The tap position is the user's index in the comma-joined names, which follow adapter
        // order. An absent username gives -1.
        List<String> users = Arrays.asList(ChatTest.names(home, R.id.lv_public_chat_users_nav).split(","));
        ChatTest.tap(home.findViewById(R.id.lv_public_chat_users_nav), users.indexOf(username));
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    static String items(AlertDialog menu) {
        // Entries are joined with commas and no spaces, matching the strings the tests compare
        // against.
        return String.join(",", shadowOf(menu).getItems());
    }

    static void choose(AlertDialog menu, String item) {
        // A label that is not in the menu gives index -1.
        shadowOf(menu).clickOnItem(Arrays.asList(shadowOf(menu).getItems()).indexOf(item));
    }

    /** Gives the reason in the kick or ban dialog and confirms; returns the dialog. */
    static AlertDialog giveReason(String reason) {
        // Draining the main looper lets the reason dialog opened by Kick or Ban appear before
        // getLatestDialog reads it.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_text)).setText(reason);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog is returned so a caller can check that it stays open after a rejected empty
        // reason.
        return dialog;
    }

    @Test
    public void theUserMenuMentionsSlapsAndOpensTheProfileAndMessages() throws Exception {
        MultiUserChat bob = ChatTest.join(ChatTest.otherPhone("bob"), "general", "bob");
        Home home = ChatTest.openChat("alice");
        bob.sendMessage("hi all");
        ChatTest.waitForRow(home, "bob", "hi all");
        ChatTest.shownRow(home).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Mention,Slap,View Profile,Private Message,Ignore", items(menu));

        choose(menu, "Mention");
        // Mention leaves "@bob " in the input, with a trailing space, and sends nothing. Slap
        // sends the command text to the room.
        assertEquals("@bob ", ChatTest.text(home, R.id.actv_message_input));
        choose(userMenu(home, "bob"), "Slap");
        assertEquals("/slap @bob", ChatTest.nextFrom(bob, "alice"));
        choose(userMenu(home, "bob"), "View Profile");
        // View Profile and Private Message each start an activity carrying bob's username in an
        // extra, under USER_USERNAME and conversant_username respectively.
        Intent profile = shadowOf(home).getNextStartedActivity();
        assertEquals(ProfileDetails.class.getName(), profile.getComponent().getClassName());
        assertEquals("bob", profile.getStringExtra("USER_USERNAME"));
        choose(userMenu(home, "bob"), "Private Message");
        Intent messages = shadowOf(home).getNextStartedActivity();
        assertEquals(PrivateMessages.class.getName(), messages.getComponent().getClassName());
        assertEquals("bob", messages.getStringExtra("conversant_username"));
        assertEquals("Mention,Slap,View Profile", items(userMenu(home, "alice")));
    }

    @Test
    public void anIgnoredUsersMessagesAreNotShownUntilUnignored() throws Exception {
        MultiUserChat bob = ChatTest.join(ChatTest.otherPhone("bob"), "general", "bob");
        MultiUserChat carol = ChatTest.join(ChatTest.otherPhone("carol"), "general", "carol");
        Home home = ChatTest.openChat("alice");
        choose(userMenu(home, "bob"), "Ignore");
        bob.sendMessage("can you see me?");
        carol.sendMessage("I can");
        ChatTest.waitForRow(home, "carol", "I can");
        ListView list = home.findViewById(R.id.lv_messages);
        // The count is 1, so bob's message never enters the adapter at all instead of being hidden
        // in a row.
        assertEquals(1, list.getAdapter().getCount());

        AlertDialog menu = userMenu(home, "bob");
        // Once bob is ignored, the menu ends with Unignore instead of Ignore. Choosing it lets his
        // next message through.
        assertTrue(items(menu).endsWith(",Unignore"));
        choose(menu, "Unignore");
        bob.sendMessage("and now?");
        ChatTest.waitForRow(home, "bob", "and now?");
    }

    @Test
    public void aModeratorKicksAndBansWithAReason() throws Exception {
        XMPPConnection bobsPhone = ChatTest.otherPhone("bob");
        MultiUserChat bob = ChatTest.join(bobsPhone, "general", "bob");
        // Alice is made the room's owner before she opens the chat, which adds Kick and Ban to
        // bob's menu.
        InProcessChatServer.setOwner("general", "alice");
        Home home = ChatTest.openChat("alice");
        AlertDialog menu = userMenu(home, "bob");
        assertEquals("Mention,Slap,View Profile,Private Message,Ignore,Kick,Ban", items(menu));

        choose(menu, "Kick");
        // An empty reason only toasts. The dialog stays open and bob stays in the room.
        AlertDialog kick = giveReason("");
        assertEquals("Please enter your reason for kicking bob", ShadowToast.getTextOfLatestToast());
        assertTrue(kick.isShowing());
        assertTrue(bob.isJoined());
        giveReason("spamming");
        assertEquals("Kicked bob", ShadowToast.getTextOfLatestToast());
        assertFalse(bob.isJoined());

        // Bob rejoins on the same connection. After the ban he is out, and a further join throws a
        // SmackException whose message starts with "forbidden".
        MultiUserChat bobAgain = ChatTest.join(bobsPhone, "general", "bob");
        choose(userMenu(home, "bob"), "Ban");
        giveReason("spamming again");
        assertEquals("Banned bob", ShadowToast.getTextOfLatestToast());
        assertFalse(bobAgain.isJoined());
        try {
            ChatTest.join(bobsPhone, "general", "bob");
            fail("bob is banned");
        } catch (org.jivesoftware.smack.SmackException e) {
            assertTrue(e.getMessage().startsWith("forbidden"));
        }
    }
}
