/*
 * Tests the notifications screen of a logged-in user while other users act through backend calls
 * from their own sessions. Alice's session uses the app's device id, and the other users use fixed
 * device strings. Helpers open the screen from an activity's menu and wait for its spinner to
 * hide, read a row's text straight from the adapter, and tap a row to capture the intent it
 * starts. Cases cover newest-first order and where each kind of notification leads. They also
 * cover paging by ten, a pushed notification appearing live, server failures, and rows from the
 * app's local message store shown while the server is down.
 */
package com.ralrevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrevan.core.AppUtils;
import com.ralrevan.core.SessionState;
import com.ralrevan.fragments.Questions;
import com.ralrevan.models.Notification;
import com.ralrevan.server.Backend;
import com.ralrevan.views.Home;
import com.ralrevan.views.MeetupDetails;
import com.ralrevan.views.Notifications;
import com.ralrevan.views.ProfileDetails;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** alice's notifications of what bob (and carol), on their own phones, do to her things. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    /**
     * Session cookies for the two users, made fresh before each test.
     */
    String alice;
    String bob;

    @Before
    public void setUp() {
        AppHarness.startServer();
        alice = Backend.loginCookie("alice", "secret", AppUtils.getDeviceUniqueId(AppHarness.app()));
        // Bob logs in from his own device string, so his actions reach alice only as
        // notifications.
        bob = Backend.loginCookie("bob", "secret", "bobs-phone");
    }

    /** The id in a call's answer. */
    private static String id(String response) {
        // Parses the answer as JSON and reads data.id; a parse failure or a missing key becomes an
        // AssertionError carrying the raw answer, so the failing reply is visible.
        try {
            return new JSONObject(response).getJSONObject("data").getString("id");
        } catch (Exception e) {
            throw new AssertionError(response, e);
        }
    }

    /**
     * Posts a comment that is not anonymous; an empty parent makes it top-level, otherwise it
     * replies to that comment id. The new id is returned so a reply can nest a call, as in
     * comment(bob, ..., comment(alice, ...), ...).
     */
    private static String comment(String sid, String type, String id, String parent, String text) {
        return id(Backend.call(sid, "addComment", "type", type, "id", id, "content", text, "parent", parent, "anonymous", "0"));
    }

    /** Opens the screen from the menu and waits till it shows what it has. */
    private static Notifications open(Activity from) {
        shadowOf(from).clickMenuItem(R.id.notifications);
        Notifications screen = AppHarness.next(from, Notifications.class);
        // The spinner is hidden once loading ends, whether rows came back or not.
        AppHarness.waitFor("the notifications", () -> screen.findViewById(R.id.pb_loading).getVisibility() == View.GONE);
        return screen;
    }

    private static ListView list(Notifications screen) {
        return screen.findViewById(R.id.lv_notifications);
    }

    private static String row(ListView list, int position) {
        // Asking the adapter for a view with no view to reuse builds the row afresh, so rows can
        // be read without being laid out on screen.
        View view = list.getAdapter().getView(position, null, list);
        return ((TextView) view.findViewById(R.id.tv_notification_content)).getText().toString();
    }

    /** Taps the row and returns what it started. */
    private static Intent tap(Notifications screen, int position) {
        // The click passes no view and uses the position as both position and id;
        // getNextStartedActivity takes the next intent off the queue, so each tap reads its own.
        list(screen).performItemClick(null, position, position);
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void bobsRequestAndCommentAreListedNewestFirstAndOpenTheProfiles() {
        Home home = AppHarness.startLoggedIn("alice");
        Backend.call(bob, "sendFriendRequest", "uid", "alice");
        comment(bob, "profile", AppUtils.getUser(home).getUserId(), "", "Nice to meet you");

        Notifications screen = open(home);
        ListView list = list(screen);
        assertEquals(2, list.getAdapter().getCount());
        // Newest first: the comment was made after the request, so it comes first.
        assertEquals("bob commented on your profile", row(list, 0));
        assertEquals("bob sent you a friend request", row(list, 1));

        // The request row opens the sender's profile; shown waits until that profile has loaded.
        list.performItemClick(null, 1, 1);
        ProfileDetails profile = ProfileDetailsTest.shown(() -> AppHarness.next(screen, ProfileDetails.class));
        assertEquals("bob", profile.getActionBar().getTitle().toString());
        // The comment was left on alice's own profile, so tapping it opens hers rather than bob's.
        assertEquals("alice", tap(screen, 0).getStringExtra("USER_USERNAME"));
    }

    @Test
    public void meetupProfileAndQuestionNotificationsOpenTheirScreens() {
        String carol = Backend.loginCookie("carol", "secret", "carols-phone");
        // The meetup is created with empty coordinates; its id is needed to comment on it, while
        // attending goes by the slug picnic.
        String meetup = id(Backend.call(alice, "createMeetup", "name", "Picnic", "datetime", "2099-06-01 12:00",
                "location", "Hyde Park", "about", "Bring food", "type", "0", "lat", "", "long", ""));
        String question = id(Backend.call(alice, "createQuestion", "title", "Best pizza?", "topic", "Tell me",
                "category", "1", "anonymous", "0", "multiple_selections", "0", "options", "[]"));
        // This later question is newer, so opening the notification for the earlier one checks
        // that the screen shows that question rather than the latest.
        Backend.call(alice, "createQuestion", "title", "Best pasta?", "topic", "Tell me",
                "category", "1", "anonymous", "0", "multiple_selections", "0", "options", "[]");
        // Bob's own profile id is the target of alice's comment and of bob's reply to it.
        String bobsId = id(Backend.call(bob, "getMyProfile"));
        // meetups: a comment (1), attending (8), a reply (9)
        comment(bob, "meetup", meetup, "", "I come");
        Backend.call(bob, "attendMeetup", "meetup", "picnic");
        // Alice's comment is the parent of bob's reply, so alice is told of a reply.
        comment(bob, "meetup", meetup, comment(alice, "meetup", meetup, "", "Noon"), "Fine");
        // profiles: a request (4), an accepted one (5), a comment (6), a reply (7)
        Backend.call(carol, "sendFriendRequest", "uid", "alice");
        // Bob accepting alice's request gives alice the accepted notification.
        Backend.call(alice, "sendFriendRequest", "uid", "bob");
        Backend.call(bob, "confirmFriendRequest", "uid", "alice");
        comment(bob, "profile", id(Backend.call(alice, "getMyProfile")), "", "Hello");
        comment(bob, "profile", bobsId, comment(alice, "profile", bobsId, "", "Hi bob"), "Hi");
        // questions: a comment (3), a reply (10)
        comment(bob, "topic", question, "", "Margherita");
        comment(bob, "topic", question, comment(alice, "topic", question, "", "Any more?"), "Diavola");

        Home home = AppHarness.startLoggedIn("alice");
        Notifications screen = open(home);
        // Alice's own comments and request raise nothing for her, which leaves nine: three meetup,
        // four profile and two question notifications.
        assertEquals(9, list(screen).getAdapter().getCount());
        // Newest first, rows 2 to 5 are bob's reply on his profile, his comment on alice's, the
        // accepted request and carol's request, and each opens the profile named here.
        String[] profiles = {"bob", "alice", "bob", "carol"};
        for (int i = 0; i < 4; i++) {
            Intent opened = tap(screen, 2 + i);
            assertEquals(ProfileDetails.class.getName(), opened.getComponent().getClassName());
            assertEquals(profiles[i], opened.getStringExtra("USER_USERNAME"));
        }
        // Rows 6 to 8 are the three oldest, the meetup notifications, and each opens the meetup by
        // its slug.
        for (int i = 6; i < 9; i++) {
            Intent opened = tap(screen, i);
            assertEquals(MeetupDetails.class.getName(), opened.getComponent().getClassName());
            assertEquals("picnic", opened.getStringExtra("MEETUP_SLUG"));
        }
        // a question opens Home's Questions screen on it, not on the newest one
        list(screen).performItemClick(null, 0, 0);
        // A question notification finishes the notifications screen instead of starting one; Home
        // then shows its Questions fragment under the tag "2" with that question's title.
        assertTrue(screen.isFinishing());
        AppHarness.waitFor("the question", () -> home.getSupportFragmentManager().findFragmentByTag("2") instanceof Questions
                && "Best pizza?".equals(((TextView) home.findViewById(R.id.tv_question_title)).getText().toString()));
    }

    @Test
    public void otherTypesOpenTheirLinkInTheBrowser() {
        Home home = AppHarness.startLoggedIn("alice");
        // The notification is stored straight into the app's local message store with a relative
        // link and a type of 2, which is not among the types traced in the test above.
        Notification other = new Notification();
        other.setId("90");
        other.setType(2);
        other.setTimestamp("1");
        other.setLink("/credits");
        AppHarness.app().getMessageStore().saveNotification(other);

        Intent opened = tap(open(home), 0);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The relative link is joined onto the server's base URL and opened with a view intent.
        assertEquals("http://127.0.0.1:8089/credits", opened.getDataString());
    }

    @Test
    public void theListShowsTenAtATimeAsItScrolls() {
        Home home = AppHarness.startLoggedIn("alice");
        String aliceId = AppUtils.getUser(home).getUserId();
        // Eleven comments give eleven notifications, one more than a page holds.
        for (int i = 1; i <= 11; i++) {
            comment(bob, "profile", aliceId, "", "Comment " + i);
        }
        ListView list = list(open(home));
        assertEquals(10, list.getAdapter().getCount());
        // Newest first: the eleventh comment's notification has id "11" on the fresh server.
        assertEquals("11", ((Notification) list.getAdapter().getItem(0)).getId());

        // Selecting the tenth row, the last one loaded, makes the list fetch the next page, which
        // appends the oldest notification at position 10.
        list.setSelection(9);
        AppHarness.waitFor("the next page", () -> list.getAdapter().getCount() == 11);
        assertEquals("1", ((Notification) list.getAdapter().getItem(10)).getId());
    }

    @Test
    public void aPushedNotificationShowsOnTheOpenScreen() {
        Home home = AppHarness.startLoggedIn("alice");
        // Waits until the server reports push registration for alice's session, so the later
        // request is pushed instead of appearing only on reload.
        AppHarness.waitFor("the push registration", () -> Backend.call(AppUtils.getSessionId(home), "getMyProfile")
                .contains("\"push_service_registered\":true"));
        comment(bob, "profile", AppUtils.getUser(home).getUserId(), "", "Hello");
        Notifications screen = open(home);
        ListView list = list(screen);

        Backend.call(bob, "sendFriendRequest", "uid", "alice");
        // The pushed request joins the open list without reopening it, and it goes on top.
        AppHarness.waitFor("the pushed one", () -> list.getAdapter().getCount() == 2);
        assertEquals("bob sent you a friend request", row(list, 0));
        assertEquals("bob commented on your profile", row(list, 1));
    }

    @Test
    public void withNoServerOrNoneTheScreenSaysSo() {
        Home home = AppHarness.startLoggedIn("alice");
        Backend.setDown(true);
        // With the server down the screen is started from the menu directly, and only the error
        // toast is awaited.
        shadowOf(home).clickMenuItem(R.id.notifications);
        AppHarness.next(home, Notifications.class);
        String error = "There was a problem contacting the server, please try again";
        AppHarness.waitFor("the error", () -> error.equals(ShadowToast.getTextOfLatestToast()));

        Backend.setDown(false);
        // Once the server is back and alice has no notifications, the message view is shown with
        // its empty text.
        TextView message = open(home).findViewById(R.id.tv_message);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals("No notifications found", message.getText().toString());
    }

    @Test
    public void theScreenOpensFromAMeetupAProfileAndAsTheHomeScreen() {
        // Bob creates the meetup so that its details screen can be opened later.
        Backend.call(bob, "createMeetup", "name", "Picnic", "datetime", "2099-06-01 12:00",
                "location", "Hyde Park", "about", "Bring food", "type", "0", "lat", "", "long", "");
        // With this preference set before Home starts, Home opens the notifications screen itself;
        // peekNextStartedActivity looks without taking the intent, so AppHarness.next can still
        // take it.
        SessionState.setStringPreference(AppHarness.app(), "pref_home_screen", "notifications");
        Home home = AppHarness.startLoggedIn("alice");
        AppHarness.waitFor("the notifications", () -> {
            Intent next = shadowOf(home).peekNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(Notifications.class.getName());
        });
        AppHarness.next(home, Notifications.class);

        // The notifications menu item also works from a meetup's details, once its tabs exist, and
        // from a profile screen.
        MeetupDetails meetup = MeetupDetailsTest.open("picnic");
        AppHarness.waitFor("the meetup", () -> meetup.getActionBar().getTabCount() > 0);
        open(meetup);
        open(ProfileDetailsTest.open(home, "bob"));
    }

    @Test
    public void withTheServerDownTheStoredOnesShowAndOpen() {
        Home home = AppHarness.startLoggedIn("alice");
        Notification attending = new Notification();
        attending.setId("91");
        // Type 8 matches the attending notification traced in the test above, and its link ends
        // with the meetup's slug.
        attending.setType(8);
        attending.setTimestamp("1");
        attending.setLink("meetups/picnic");
        AppHarness.app().getMessageStore().saveNotification(attending);
        Backend.setDown(true);
        // The spinner still hides after the failed fetch, so open returns and the stored row is
        // listed.
        Notifications screen = open(home);
        assertEquals("There was a problem contacting the server, please try again", ShadowToast.getTextOfLatestToast());
        assertEquals(1, list(screen).getAdapter().getCount());
        assertEquals("picnic", tap(screen, 0).getStringExtra("MEETUP_SLUG"));
    }
}
