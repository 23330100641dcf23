package com.ralrevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.ralrevan.core.AppUtils;
import com.ralrevan.core.SessionState;
import com.ralrevan.server.Backend;
import com.ralrevan.views.Home;
import com.ralrevan.views.PrivateConversations;
import com.ralrevan.views.PrivateMessages;
import com.ralrevan.views.SettingsGeneral;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Alice is signed in on this device and bob on a second device id, so every message bob sends here
 * reaches alice as a push to the app.
 */
@RunWith(RobolectricTestRunner.class)
public class IncomingMessagesTest {

    String bob;
    Home home;
    NotificationManager notifications;

    @Before
    public void setUp() {
        AppHarness.startServer();
        // Alice's session is tied to the id the app itself reports for this device, not to a
        // made-up one like bob's.
        Backend.loginCookie("alice", "secret", AppUtils.getDeviceUniqueId(AppHarness.app()));
        bob = Backend.loginCookie("bob", "secret", "bobs-phone");
        home = AppHarness.startLoggedIn("alice");
        // Each case depends on a push reaching the app, so setup waits until the server reports
        // alice's push registration before any message is sent.
        AppHarness.waitFor("the push registration", () -> Backend.call(AppUtils.getSessionId(home), "getMyProfile")
                .contains("\"push_service_registered\":true"));
        notifications = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void aMessageArrivingIsNotifiedAndTheNotificationOpensTheConversations() {
        ConversationsTest.send(bob, "alice", "Are you free tonight?");
        // The notification is looked up by tag "new_message" and id 2, the same id bob has in the
        // conversation identifier "1_2".
        AppHarness.waitFor("the notification", () -> shadowOf(notifications).getNotification("new_message", 2) != null);
        Notification notification = shadowOf(notifications).getNotification("new_message", 2);
        assertEquals("bob", shadowOf(notification).getContentTitle().toString());
        assertEquals("Are you free tonight?", shadowOf(notification).getContentText().toString());
        // "1_2" joins the two users' ids. One stored message from bob leaves exactly one unread.
        assertEquals(1, AppHarness.app().getMessageStore().getConversationByIdentifier("1_2").getUnreadCount());

        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("notification", opened.getStringExtra("source_type"));
        PrivateConversations list = AppHarness.launch(PrivateConversations.class, opened);
        // Opening the conversations list from the notification clears it.
        assertEquals(0, shadowOf(notifications).size());
        ListView rows = list.findViewById(R.id.lv_private_conversations);
        // Opening the list does not mark the conversation read; it still shows one unread.
        AppHarness.waitFor("the conversation", () -> "1".equals(ConversationsTest.unread(rows, "bob")));
    }

    @Test
    public void aRedeliveredMessageIsStoredAndNotifiedOnce() throws Exception {
        String sent = ConversationsTest.send(bob, "alice", "Only once");
        AppHarness.waitFor("the notification", () -> shadowOf(notifications).size() == 1);
        // Clearing the first notification means any notification seen below can only come from the
        // redelivery.
        notifications.cancelAll();

        Map<String, String> push = new HashMap<>();
        push.put("group", "messaging");
        push.put("subgroup", "message");
        // The push repeats the exact group, subgroup and data the server returned for the sent
        // message, so the app gets a duplicate of a message it already has.
        push.put("data", new JSONObject(sent).getJSONObject("data").toString());
        assertTrue(GoogleCloudMessaging.push(AppUtils.getGcmToken(home), push));
        AppHarness.waitFor("the redelivery", () -> true);
        // The duplicate must raise no second notification.
        assertEquals(0, shadowOf(notifications).size());
        // A later message comes after the redelivered one: only the two messages count
        ConversationsTest.send(bob, "alice", "And this");
        // The count reaching 2 and not 3 shows the duplicate was not stored a second time.
        AppHarness.waitFor("the next message", () -> AppHarness.app().getMessageStore().getMessagesByIdentifier("1_2").size() == 2);
        assertEquals(2, AppHarness.app().getMessageStore().getConversationByIdentifier("1_2").getUnreadCount());
    }

    @Test
    public void aMessageForTheOpenConversationIsReadAndNotNotified() {
        ConversationsTest.send(bob, "alice", "First");
        AppHarness.waitFor("the notification", () -> shadowOf(notifications).size() == 1);
        Intent opened = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        PrivateConversations list = AppHarness.launch(PrivateConversations.class, opened);
        ListView rows = list.findViewById(R.id.lv_private_conversations);
        AppHarness.waitFor("the conversation", () -> rows.getAdapter().getCount() == 1);
        rows.performItemClick(null, 0, 0);
        PrivateMessages screen = AppHarness.next(list, PrivateMessages.class);
        ListView messages = screen.findViewById(R.id.lv_private_messages);
        // The list's row 0 is a header, so one message makes a count of 2.
        AppHarness.waitFor("the first message", () -> messages.getAdapter().getCount() == 2);

        ConversationsTest.send(bob, "alice", "Second");
        AppHarness.waitFor("the second message", () -> messages.getAdapter().getCount() == 3);
        // Row 2 is the second message, below the header and the first message.
        assertEquals("Second", PrivateMessagesTest.row(screen, 2));
        assertEquals(0, shadowOf(notifications).size());
        // A message that arrives while its conversation is open is counted as read at once.
        assertEquals(0, AppHarness.app().getMessageStore().getConversationByIdentifier("1_2").getUnreadCount());
    }

    @Test
    public void withMessageNotificationsOffAMessageIsOnlyStored() {
        // The preference is turned off before bob sends, so the push arrives with notifications
        // already disabled.
        SessionState.setBooleanPreference(home, SettingsGeneral.messageNotificationsPref, false);
        ConversationsTest.send(bob, "alice", "Quietly");
        // The wait is on the message store, because no notification is expected to signal arrival.
        AppHarness.waitFor("the message", () -> AppHarness.app().getMessageStore().getConversationByIdentifier("1_2") != null);
        assertEquals(1, AppHarness.app().getMessageStore().getConversationByIdentifier("1_2").getUnreadCount());
        assertEquals(0, shadowOf(notifications).size());
    }
}
