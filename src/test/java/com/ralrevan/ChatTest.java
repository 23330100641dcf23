/*
 * Drives the public chat screen of Home under Robolectric while other users' phones talk to the
 * same chat server through Smack. Static helpers build those phones (otherPhone, join, nextFrom),
 * open and reopen the app's chat (openChat, reopenChat, waitForRoom), and read what the message
 * list draws (lastRow, shownRow, waitForRow, span). Every wait is a polled condition passed to
 * AppHarness.waitFor. The tests cover markup and slash commands, room switching, mention
 * notifications while the app is in the background, bans, lost connections, a stale chat password
 * with no network, wifi-only pictures and sending a photo. Each test starts with
 * AppHarness.startServer in setUp.
 */
package com.ralrevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrevan.core.SessionState;
import com.ralrevan.models.Filter;
import com.ralrevan.models.IncomingMessage;
import com.ralrevan.notifications.PublicChatNotificationReceiver;
import com.ralrevan.server.Backend;
import com.ralrevan.views.Home;
import com.ralrevan.views.RecordMedia;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import org.jivesoftware.smack.InProcessChatServer;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    @Before
    public void setUp() {
        AppHarness.startServer();
    }

    /** Another user's phone: signs in, gets a chat password and logs in to the chat as its app would. */
    static XMPPConnection otherPhone(String username) throws Exception {
        // The backend login uses a device name built from the username. initiateChat then returns
        // JSON whose data.password is the chat password, and that password, not the account's
        // "secret", is what the XMPP login needs.
        String sid = Backend.loginCookie(username, "secret", username + "-phone");
        String password = new JSONObject(Backend.call(sid, "initiateChat")).getJSONObject("data").getString("password");
        // Port 5222 is the standard XMPP client port. The resource "phone" passed to login names
        // this connection, so one account can hold it alongside other sessions.
        XMPPConnection connection = new org.jivesoftware.smack.tcp.XMPPTCPConnection(new ConnectionConfiguration("xmpp.messaging.example", 5222));
        connection.connect();
        connection.login(username, password, "phone");
        return connection;
    }

    static MultiUserChat join(XMPPConnection connection, String room, String nickname) throws Exception {
        // The room address is the room name at the conference service. The join sends no password
        // and no history request (both null) and waits up to 5000 ms for the server to accept it.
        MultiUserChat chat = new MultiUserChat(connection, room + "@sosa.xmpp.messaging.example");
        chat.join(nickname, null, null, 5000);
        return chat;
    }

    /** The body of the next message the other phone gets from that nickname. */
    static String nextFrom(MultiUserChat chat, String nickname) {
        // A one-element array lets the lambda hand the body back, because locals captured by a
        // lambda must be effectively final.
        String[] body = new String[1];
        AppHarness.waitFor("a message from " + nickname, () -> {
            // Each poll takes at most one message and waits up to 10 ms for it. A message from
            // another nickname is consumed and dropped, so a later call cannot see it. Room
            // occupants are addressed as room@service/nick, which is why the sender is matched by
            // its "/nickname" suffix.
            Message message = chat.nextMessage(10);
            if (message != null && message.getFrom().endsWith("/" + nickname)) {
                body[0] = message.getBody();
            }
            return body[0] != null;
        });
        return body[0];
    }

    /** Starts the app, signs in and opens Chat from the drawer; returns Home once a room shows. */
    static Home openChat(String username) {
        Home home = AppHarness.startLoggedIn(username);
        ListView nav = home.findViewById(R.id.lv_main_nav);
        // The drawer's adapter is filled after start-up, so clicking before it exists would hit
        // nothing. Position 1 is the Chat entry and position 0 the home screen, as reopenChat also
        // relies on.
        AppHarness.waitFor("the drawer", () -> nav.getAdapter() != null);
        nav.performItemClick(null, 1, 1);
        waitForRoom(home);
        return home;
    }

    /** The names a drawer list (Users or Rooms tab) shows. */
    static String names(Home home, int listId) {
        ListView list = home.findViewById(listId);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Keywords of the Filter items are joined with commas and no spaces, in adapter order.
            // For example, two rooms give "general,lounge", and an empty list gives "".
            names.append(names.length() == 0 ? "" : ",").append(((Filter) list.getAdapter().getItem(i)).getKeyword());
        }
        return names.toString();
    }

    /** The last row of the messages list as the app draws it. */
    static View lastRow(Home home) {
        ListView list = home.findViewById(R.id.lv_messages);
        // The adapter builds a fresh view for the last item with no view to recycle, so the row is
        // drawn even before the ListView has laid it out. An empty adapter would ask for position
        // -1, which is why waitForRow checks the count first.
        return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
    }

    /** The last row as the messages list shows it. */
    static View shownRow(Home home) {
        ListView list = home.findViewById(R.id.lv_messages);
        // populateItems makes Robolectric lay out the list's children, so the returned view is the
        // one really attached. That matters when the test clicks it or waits for an image to load
        // into it.
        shadowOf(list).populateItems();
        return list.getChildAt(list.getChildCount() - 1);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Waits until the last row of the messages list is from that nickname with that text. */
    static View waitForRow(Home home, String from, String content) {
        AppHarness.waitFor(from + ": " + content, () -> {
            ListView list = home.findViewById(R.id.lv_messages);
            if (list.getAdapter().getCount() == 0) {
                return false;
            }
            View row = lastRow(home);
            // Only the last row is compared, so the wait passes only when the matching message is
            // the newest one. Both the sender and the text must match.
            return from.equals(text(row, R.id.tv_message_from)) && content.equals(text(row, R.id.tv_message_content));
        });
        // A new view is built after the wait, so the caller reads the row as it stands now.
        return lastRow(home);
    }

    /** Taps a row of a list as the user does. */
    static void tap(ListView list, int position) {
        shadowOf(list).populateItems();
        // Laying out first makes sure the child at that position exists. The click passes that
        // view, with the position used as both position and id.
        list.performItemClick(list.getChildAt(position), position, position);
    }

    static void type(Home home, String text) {
        ((TextView) home.findViewById(R.id.actv_message_input)).setText(text);
    }

    static String text(Home home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    /** The text under the first span of that kind (and style) in a message. */
    static String span(Spanned text, Class<?> kind, int style) {
        for (Object span : text.getSpans(0, text.length(), kind)) {
            // Bold and italic are both StyleSpan, so for that kind the style must match. Any other
            // kind takes its first span and ignores the style argument, so callers pass 0. The
            // method returns null when nothing matches.
            if (!(span instanceof StyleSpan) || ((StyleSpan) span).getStyle() == style) {
                return text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString();
            }
        }
        return null;
    }

    static void waitForRoom(Home home) {
        // rl_public_chat may not exist yet right after navigation, so a null check comes before
        // the visibility check.
        AppHarness.waitFor("the room", () -> home.findViewById(R.id.rl_public_chat) != null
                && home.findViewById(R.id.rl_public_chat).getVisibility() == View.VISIBLE);
    }

    /** Leaves the chat for the home screen and opens it again from the drawer. */
    static void reopenChat(Home home) {
        ListView nav = home.findViewById(R.id.lv_main_nav);
        // This does not wait. Callers follow it with waitForRoom or with a wait for the error
        // view.
        nav.performItemClick(null, 0, 0);
        nav.performItemClick(null, 1, 1);
    }

    /** What the OS reports as the top task: the app's own while it shows, the launcher's once it is left. */
    static void topTask(String packageName) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(packageName, packageName + ".Main");
        // The whole task list is replaced by this single task, so each call overrides the previous
        // one.
        shadowOf((ActivityManager) AppHarness.app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));
    }

    @Test
    public void twoUsersTalkInARoom() throws Exception {
        // Bob uses one connection for two rooms, so the test can read what alice sends in either
        // room.
        XMPPConnection bobsPhone = otherPhone("bob");
        MultiUserChat bob = join(bobsPhone, "general", "bob");
        MultiUserChat bobInLounge = join(bobsPhone, "lounge", "bob");

        Home home = openChat("alice");
        assertEquals("general", text(home.findViewById(R.id.rl_header_container), R.id.tv_room_name));
        assertEquals("general,lounge", names(home, R.id.lv_public_chat_rooms_nav));
        assertEquals("alice,bob", names(home, R.id.lv_public_chat_users_nav));

        // A subject change appears both as a row whose sender is the subject with empty content
        // and as the header text.
        InProcessChatServer.setSubject("general", "Board games tonight");
        waitForRow(home, "Board games tonight", "");
        assertEquals("Board games tonight", text(home, R.id.tv_room_subject));

        // The markers produce bold, italic, strikethrough and a spoiler. The row shows the
        // marker-free text with the spoiler replaced by [SPOILER] until the text is tapped, and
        // after the tap it reads "Hi all, no the butler".
        bob.sendMessage("**Hi** *all*, ~~no~~ $$the butler$$");
        View row = waitForRow(home, "bob", "Hi all, no [SPOILER]");
        Spanned shown = (Spanned) ((TextView) row.findViewById(R.id.tv_message_content)).getText();
        assertEquals("Hi", span(shown, StyleSpan.class, Typeface.BOLD));
        assertEquals("all", span(shown, StyleSpan.class, Typeface.ITALIC));
        assertEquals("no", span(shown, StrikethroughSpan.class, 0));
        row.findViewById(R.id.tv_message_content).performClick();
        assertEquals("Hi all, no the butler", text(lastRow(home), R.id.tv_message_content));
        // An image link in a message makes the row show its preview view.
        bob.sendMessage("look http://127.0.0.1:8089/media/sunset.jpg");
        row = waitForRow(home, "bob", "look http://127.0.0.1:8089/media/sunset.jpg");
        assertEquals(View.VISIBLE, row.findViewById(R.id.iv_message_preview).getVisibility());

        // The command travels to the room unchanged as "/me waves", while alice's own row shows
        // "*waves*" and the input is emptied.
        type(home, "/me waves");
        home.findViewById(R.id.iv_message_send).performClick();
        assertEquals("/me waves", nextFrom(bob, "alice"));
        waitForRow(home, "alice", "*waves*");
        assertEquals("", text(home, R.id.actv_message_input));

        // With the enter-to-send preference on, an Enter key release on the input sends the text.
        // The expected row shows /slap expanded into its full sentence.
        SessionState.setBooleanPreference(home, "pref_chat_enter_to_send", true);
        type(home, "/slap @bob");
        home.findViewById(R.id.actv_message_input).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertEquals("/slap @bob", nextFrom(bob, "alice"));
        waitForRow(home, "alice", "*slaps @bob with a big wet fish*");

        home.findViewById(R.id.btn_public_chat_nav_rooms).performClick();
        // Index 1 of the rooms tab is lounge, given the "general,lounge" order asserted above.
        // Joining it needs the confirmation dialog.
        tap(home.findViewById(R.id.lv_public_chat_rooms_nav), 1);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Join lounge?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.waitFor("the lounge", () -> "lounge".equals(text(home, R.id.tv_room_name)));
        type(home, "hello lounge");
        home.findViewById(R.id.iv_message_send).performClick();
        assertEquals("hello lounge", nextFrom(bobInLounge, "alice"));
    }

    @Test
    public void aMentionInTheBackgroundNotifiesAndOpensTheChat() throws Exception {
        MultiUserChat bob = join(otherPhone("bob"), "general", "bob");
        // While the top task belongs to the app, a mention only adds a row, and the notification
        // count stays 0.
        topTask(AppHarness.app().getPackageName());
        Home home = openChat("alice");
        NotificationManager notifications = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        bob.sendMessage("@alice hi");
        waitForRow(home, "bob", "@alice hi");
        assertEquals(0, shadowOf(notifications).size());

        // Home's mInstrumentation field is read by reflection so the test can pause and stop the
        // activity as leaving the app would.
        Instrumentation os = ReflectionHelpers.getField(home, "mInstrumentation");
        os.callActivityOnPause(home);
        os.callActivityOnStop(home);
        topTask("com.android.launcher");
        // With the app in the background but the mention-notification preference off, a mention
        // still gives no notification.
        SessionState.setBooleanPreference(home, "pref_chat_username_background_notification", false);
        bob.sendMessage("@alice ping");
        waitForRow(home, "bob", "@alice ping");
        assertEquals(0, shadowOf(notifications).size());
        SessionState.setBooleanPreference(home, "pref_chat_username_background_notification", true);
        bob.sendMessage("are you there @alice?");
        // With the preference on, exactly one notification appears. Its vibrate pattern {0, 200}
        // means no delay and then 200 ms of vibration.
        AppHarness.waitFor("the notification", () -> shadowOf(notifications).size() == 1);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("bob has mentioned you in general", shadowOf(notification).getContentText().toString());
        assertTrue(Arrays.equals(new long[] {0L, 200L}, notification.vibrate));

        // The intent saved in the notification's PendingIntent is replayed into
        // PublicChatNotificationReceiver, which must lead on to a Home already showing general.
        // The top task is set back to the app first.
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        topTask(AppHarness.app().getPackageName());
        PublicChatNotificationReceiver receiver = AppHarness.launch(PublicChatNotificationReceiver.class, tapped);
        Home chat = AppHarness.next(receiver, Home.class);
        waitForRoom(chat);
        assertEquals("general", text(chat, R.id.tv_room_name));
    }

    @Test
    public void aBannedRoomAndALostConnectionShowTheCodesMessages() throws Exception {
        MultiUserChat bob = join(otherPhone("bob"), "lounge", "bob");
        // The ban is issued before alice opens the app, so her attempt to join lounge is refused.
        bob.banUser("alice@xmpp.messaging.example", "not in my lounge");
        Home home = openChat("alice");
        tap(home.findViewById(R.id.lv_public_chat_rooms_nav), 1);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The refusal gives both a toast and the connection error text with a retry button. Retry
        // brings the chat back to general.
        AppHarness.waitFor("the error", () -> home.findViewById(R.id.btn_public_chat_retry).getVisibility() == View.VISIBLE);
        assertTrue(ShadowToast.showedToast("You cannot access this room"));
        assertEquals("There was a problem with the chat connection", text(home, R.id.tv_public_chat_message));
        assertEquals("Click to retry", text(home, R.id.btn_public_chat_retry));

        home.findViewById(R.id.btn_public_chat_retry).performClick();
        waitForRoom(home);
        assertEquals("general", text(home, R.id.tv_room_name));
        // Right after the server drops alice's connections, a send only toasts that she is not
        // connected. The test then waits for the reconnect notice, the room and the reconnecting
        // toast before checking that a later message is delivered.
        InProcessChatServer.dropConnections("alice");
        type(home, "still there?");
        home.findViewById(R.id.iv_message_send).performClick();
        assertEquals("You are not connected to the server", ShadowToast.getTextOfLatestToast());
        AppHarness.waitFor("the reconnection notice", () -> ShadowToast.showedToast("The chat will reconnect when a connection is found"));
        waitForRoom(home);
        assertTrue(ShadowToast.showedToast("Reconnecting to the room…"));
        type(home, "back again");
        home.findViewById(R.id.iv_message_send).performClick();
        waitForRow(home, "alice", "back again");
    }

    @Test
    public void withoutANetworkOrWithAnOldChatPasswordTheChatOffersARetry() throws Exception {
        Home home = openChat("alice");
        // Changing the account's chat password on the server makes the password alice's app
        // already obtained fail, and reopening shows the login error.
        InProcessChatServer.setAccount("alice", "changed on the server");
        reopenChat(home);
        AppHarness.waitFor("the error", () -> home.findViewById(R.id.btn_public_chat_retry).getVisibility() == View.VISIBLE);
        assertEquals("Could not log in to the chat", text(home, R.id.tv_public_chat_message));
        assertEquals("Click to retry", text(home, R.id.btn_public_chat_retry));

        ShadowConnectivityManager network = shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE));
        // The current network info is kept so it can be restored after the no-network case. With
        // no active network, retry only toasts and the room does not load.
        NetworkInfo connected = ((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        network.setActiveNetworkInfo(null);
        home.findViewById(R.id.btn_public_chat_retry).performClick();
        assertEquals("The device has no internet connection", ShadowToast.getTextOfLatestToast());
        network.setActiveNetworkInfo(connected);
        home.findViewById(R.id.btn_public_chat_retry).performClick();
        waitForRoom(home);
    }

    @Test
    public void onAPhoneWithoutWifiTheWifiOnlyPicturesStayHidden() throws Exception {
        MultiUserChat bob = join(otherPhone("bob"), "general", "bob");
        Home home = openChat("alice");
        SessionState.setStringPreference(home, "pref_chat_show_profile_images", "wifi");
        // The profile-picture preference is wifi-only and the wifi network info is cleared, so the
        // row's picture container must be GONE.
        shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        bob.sendMessage("hi");
        assertEquals(View.GONE, waitForRow(home, "bob", "hi").findViewById(R.id.rl_messages_picture_container).getVisibility());
    }

    @Test
    public void aPhotoFromTheTrayShowsInTheRoom() throws Exception {
        MultiUserChat bob = join(otherPhone("bob"), "general", "bob");
        Home home = openChat("alice");
        // The media buttons are hidden until toggled. Choosing the capture button opens
        // RecordMedia, whose menu item starts a pick-for-result that the test answers itself.
        home.findViewById(R.id.iv_toggle_media_buttons).performClick();
        home.findViewById(R.id.ibtn_capture_image_video).performClick();
        RecordMedia camera = AppHarness.next(home, RecordMedia.class);
        shadowOf(camera).clickMenuItem(R.id.menu_record_media_select_image_video);
        Intent pick = shadowOf(camera).getNextStartedActivityForResult().intent;
        File photo = new File(camera.getCacheDir(), "beach.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 40 by 30 PNG is written to the cache directory and returned as a file URI, like a
            // gallery pick.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(camera).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        AppHarness.waitFor("the camera screen to close", () -> camera.isFinishing());
        // Bob receives the uploaded file's URL, ending in the file name. The bytes downloaded from
        // it must equal the file's bytes.
        String url = nextFrom(bob, "alice");
        assertTrue(url, url.startsWith("http://127.0.0.1:8089/media/") && url.endsWith("beach.png"));
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(Arrays.equals(Files.readAllBytes(photo.toPath()), in.readAllBytes()));
        }
        ListView list = home.findViewById(R.id.lv_messages);
        // The test waits until the list's last item carries that URL as its body, then waits for
        // the laid-out row's image view to be visible with a drawable loaded.
        AppHarness.waitFor("the photo", () -> list.getAdapter().getCount() > 0
                && url.equals(((IncomingMessage) list.getAdapter().getItem(list.getAdapter().getCount() - 1)).getBody()));
        ImageView shown = shownRow(home).findViewById(R.id.iv_message_image);
        AppHarness.waitFor("the photo to load", () -> shown.getVisibility() == View.VISIBLE && shown.getDrawable() != null);
    }

}
