/*
 * Robolectric tests for the Settings screens reached from Home's drawer: which screen each row
 * opens, and how general and chat preferences are changed, sent to the server and then acted on.
 * tap finds a preference by key in a PreferenceActivity's list, and can pick an entry from the
 * dialog a list preference opens. serverSettings reads back what the server keeps and sorts it by
 * key, so each test can compare one exact string.
 */
package com.ralrevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrevan.core.AppUtils;
import com.ralrevan.fragments.Questions;
import com.ralrevan.server.Backend;
import com.ralrevan.views.Home;
import com.ralrevan.views.PrivateConversations;
import com.ralrevan.views.PrivateMessages;
import com.ralrevan.views.SettingsCategories;
import com.ralrevan.views.SettingsChat;
import com.ralrevan.views.SettingsGeneral;
import com.ralrevan.views.SettingsProfile;
import com.ralrevan.views.SettingsSubscription;

import java.util.Iterator;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void setUp() {
        AppHarness.startServer();
    }

    /** From Home's drawer to Settings. */
    static SettingsCategories openSettings(Home home) {
        // The drawer's adapter must exist before row 3, Settings, can be clicked.
        AppHarness.waitFor("the drawer", () -> ((ListView) home.findViewById(R.id.lv_main_nav)).getAdapter() != null);
        ((ListView) home.findViewById(R.id.lv_main_nav)).performItemClick(null, 3, 3);
        return AppHarness.next(home, SettingsCategories.class);
    }

    /** Taps a row of Settings and returns the class of the screen it opened. */
    private static String open(SettingsCategories settings, int row) {
        settings.findViewById(row).performClick();
        // Returns only the started intent's class name; the screen is not launched.
        return shadowOf(settings).getNextStartedActivity().getComponent().getClassName();
    }

    /** Opens a preference screen from its Settings row, resumed. */
    private static <T extends Activity> ActivityController<T> openScreen(SettingsCategories settings, int row, Class<T> cls) {
        settings.findViewById(row).performClick();
        // setup takes the started screen through creation to resumed, so its preference list is
        // built.
        return Robolectric.buildActivity(cls, shadowOf(settings).getNextStartedActivity()).setup();
    }

    /** Taps the preference with the key in the screen's list; a list preference then picks the entry. */
    private static void tap(PreferenceActivity screen, String key, int entry) {
        ListView list = screen.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (key.equals(((Preference) adapter.getItem(i)).getKey())) {
                list.performItemClick(null, i, i);
                if (entry >= 0) {
                    // Idle runs first so the dialog is showing, and again after the pick so the
                    // change is handled.
                    shadowOf(Looper.getMainLooper()).idle();
                    ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, entry, entry);
                    shadowOf(Looper.getMainLooper()).idle();
                }
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    /** The settings the server keeps for the session's user, sorted by key. */
    private static String serverSettings(String sid) {
        // TreeMap sorts keys, so the string is stable, e.g. "{chat_enter_to_send=true,
        // chat_theme=light}".
        TreeMap<String, Object> sorted = new TreeMap<String, Object>();
        try {
            // Saving an empty object changes nothing, and the reply's data holds every setting the
            // server keeps for the user, so this call serves as a read.
            JSONObject kept = new JSONObject(Backend.call(sid, "saveSettings", "settings", "{}")).getJSONObject("data");
            for (Iterator<String> keys = kept.keys(); keys.hasNext();) {
                String key = keys.next();
                sorted.put(key, kept.get(key));
            }
        } catch (JSONException e) {
            // A malformed reply fails the test with the JSON error as its cause.
            throw new AssertionError(e);
        }
        return sorted.toString();
    }

    @Test
    public void settingsRowsOpenTheirScreens() {
        SettingsCategories settings = openSettings(AppHarness.startLoggedIn("alice"));
        assertEquals(SettingsGeneral.class.getName(), open(settings, R.id.tv_settings_general));
        assertEquals(SettingsChat.class.getName(), open(settings, R.id.tv_settings_chat));
        assertEquals(SettingsProfile.class.getName(), open(settings, R.id.tv_settings_edit_my_profile));
        assertEquals(SettingsSubscription.class.getName(), open(settings, R.id.tv_settings_manage_my_subscription));
    }

    @Test
    public void generalSettingsAreKeptSentAndTakeEffect() {
        Home home = AppHarness.startLoggedIn("alice");
        ActivityController<SettingsGeneral> general = openScreen(openSettings(home), R.id.tv_settings_general, SettingsGeneral.class);
        // A click with no entry toggles the notifications checkbox; the server then holds false.
        tap(general.get(), "general_message_notifications", -1);
        // Entry 2 of the home screen list reaches the server as "share" under the key home_screen.
        tap(general.get(), "pref_home_screen", 2);
        // Pausing the screen comes before the server check below; the wait polls until the values
        // arrive.
        general.pause();
        String sid = AppUtils.getSessionId(home);
        // The exact string also proves that no other keys were stored.
        AppHarness.waitFor("the settings on the server", () -> serverSettings(sid).equals("{general_message_notifications=false, home_screen=share}"));

        // The next start opens the chosen screen
        Home again = AppHarness.startApp();
        // With the home screen chosen, the next start shows Questions under fragment tag "2".
        AppHarness.waitFor("the questions", () -> again.getSupportFragmentManager().findFragmentByTag("2") instanceof Questions);

        // A new message is kept for the conversations list, with no notification
        String bob = Backend.loginCookie("bob", "secret", "bobs-phone");
        Backend.call(bob, "sendMessage", "message", "Hello", "user", "alice", "display_unique", "m1");
        // The message reaches the app's notification content, yet no system notification is posted
        // because notifications were turned off.
        AppHarness.waitFor("the message", () -> AppUtils.getNotificationContent(home).getMessages().containsValue("Hello"));
        NotificationManager manager = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    @Test
    public void withEmbedsOffAPictureShowsAsItsLink() {
        Home home = AppHarness.startLoggedIn("alice");
        ActivityController<SettingsGeneral> general = openScreen(openSettings(home), R.id.tv_settings_general, SettingsGeneral.class);
        // Turns the embeds checkbox off.
        tap(general.get(), "general_enable_embeds", -1);
        general.pause();
        // The link is built from the app's MEDIA_UPLOAD_URL metadata plus a file name, so it
        // points where uploaded pictures are served.
        String picture = AppUtils.getMetaDataString(home, "MEDIA_UPLOAD_URL") + "beach.jpg";
        Backend.call(Backend.loginCookie("bob", "secret", "bobs-phone"), "sendMessage", "message", picture, "user", "alice", "display_unique", "m1");

        shadowOf(home).clickMenuItem(R.id.messaging);
        ActivityController<PrivateConversations> conversations = Robolectric.buildActivity(PrivateConversations.class,
                shadowOf(home).getNextStartedActivity()).setup();
        ListView list = conversations.get().findViewById(R.id.lv_private_conversations);
        AppHarness.waitFor("the conversation", () -> {
            shadowOf(list).populateItems();
            return list.getChildCount() > 0;
        });
        // The first conversation is Bob's; clicking it starts PrivateMessages, which is set up
        // from that intent.
        list.performItemClick(list.getChildAt(0), 0, 0);
        ActivityController<PrivateMessages> messages = Robolectric.buildActivity(PrivateMessages.class,
                shadowOf(conversations.get()).getNextStartedActivity()).setup();
        ListView rows = messages.get().findViewById(R.id.lv_private_messages);
        AppHarness.waitFor("the message", () -> {
            shadowOf(rows).populateItems();
            // The message is read from the second row, so at least two rows must be laid out.
            return rows.getChildCount() > 1;
        });
        View row = rows.getChildAt(1);
        assertEquals(picture, ((TextView) row.findViewById(R.id.tv_message_content)).getText().toString());
        // The picture link is shown as text and the image view stays gone.
        assertEquals(View.GONE, row.findViewById(R.id.iv_message_image).getVisibility());
        // She leaves the screens (their static instances would otherwise outlive the test)
        messages.pause().stop().destroy();
        // Messages is closed before conversations, in the order they were opened.
        conversations.pause().stop().destroy();
    }

    @Test
    public void chatSettingsAreKeptAndSent() {
        Home home = AppHarness.startLoggedIn("alice");
        ActivityController<SettingsChat> chat = openScreen(openSettings(home), R.id.tv_settings_chat, SettingsChat.class);
        tap(chat.get(), "pref_chat_enter_to_send", -1);
        // Enter-to-send is toggled on, and entry 1 of the theme list is stored as "light".
        tap(chat.get(), "pref_chat_theme", 1);
        chat.pause();
        String sid = AppUtils.getSessionId(home);
        AppHarness.waitFor("the settings on the server", () -> serverSettings(sid).equals("{chat_enter_to_send=true, chat_theme=light}"));
    }
}
