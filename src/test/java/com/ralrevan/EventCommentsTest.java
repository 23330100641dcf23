/*
 * Tests EventComments, which shows comments and votes for the event held in the application's
 * currentEvent. Bob creates a meetup and a comment through Backend calls. A Vote filled in by
 * reflection is set as currentEvent before the screen is launched with an empty Intent. The tests
 * cover showing and adding comments, upvoting and downvoting, loading the comments from their own
 * cache once the server is down, and the message shown with no event.
 */
package com.ralrevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrevan.models.Comment;
import com.ralrevan.models.Vote;
import com.ralrevan.server.Backend;
import com.ralrevan.views.EventComments;
import com.ralrevan.views.Home;
import com.ralrevan.views.PrivateConversations;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EventCommentsTest {

    @Before
    public void setUp() {
        AppHarness.startServer();
    }

    /** Sets a field of the event as the screen's host would. */
    private static void set(Vote event, String field, Object value) throws ReflectiveOperationException {
        // Writes a field declared on Vote itself by name, bypassing its visibility; a misspelled
        // name throws NoSuchFieldException, and inherited fields are not found this way.
        Field f = Vote.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(event, value);
    }

    /** The event's votes with the other user's upvote added; the same arrow again takes it back. */
    private static String withUpvote(String sid) {
        // Bob's first upvote on type 1, entity 1 returns the votes with his upvote counted, and
        // the same call again takes it back, so polling leaves the server as it was; with alice's
        // upvote stored, the first call reads score 2 and the second brings it back to 1.
        String votes = Backend.call(sid, "upvote", "type", "1", "entity", "1");
        Backend.call(sid, "upvote", "type", "1", "entity", "1");
        return votes;
    }

    @Test
    public void theEventsCommentsShowAndTakeACommentAndVotes() throws ReflectiveOperationException {
        // The comment goes to meetup id 1, the one created just before, with an empty parent and
        // not anonymous.
        String bob = Backend.loginCookie("bob", "secret", "bobs-phone");
        Backend.call(bob, "createMeetup", "name", "Picnic", "datetime", "2099-06-01 12:00",
                "location", "Hyde Park", "about", "Bring food", "type", "0", "lat", "", "long", "");
        Backend.call(bob, "addComment", "type", "meetup", "id", "1", "content", "Who brings drinks?", "parent", "", "anonymous", "0");
        AppHarness.startLoggedIn("alice");

        // The event: comments of thread type 1 (meetups) on entity 1, votes of type 1 on entity 1
        Vote event = new Vote();
        set(event, "label", "Picnic");
        set(event, "title", "Bring food");
        set(event, "summary", "2099-06-01 12:00");
        set(event, "total", 1);
        set(event, "replyCount", 1);
        set(event, "karma", 1);
        set(event, "upVotes", 1);
        // The screen reads its event from currentEvent, which must therefore be set before launch;
        // the Intent carries nothing.
        AppHarness.app().currentEvent = event;
        EventComments screen = AppHarness.launch(EventComments.class, new Intent());
        assertEquals("Picnic", ((TextView) screen.findViewById(R.id.tv_event_title)).getText().toString());

        ListView list = screen.findViewById(R.id.lv_comments);
        // One comment gives an adapter count of 2 and a new one makes 3, so the adapter holds one
        // entry beyond the comments, with the newest comment at position 0.
        AppHarness.waitFor("the comments", () -> list.getAdapter().getCount() == 2);
        Comment first = (Comment) list.getAdapter().getItem(0);
        assertEquals("Who brings drinks?", first.getComment());
        // The commenter's image URL is built from the harness server's address and bob's username.
        assertEquals("http://127.0.0.1:8089/image/bob", first.getImage());

        // The main looper is idled so the dialog finishes showing and its buttons exist; OK with
        // an empty input only shows a toast and leaves the dialog open, so the same dialog then
        // takes the text.
        screen.findViewById(R.id.ibtn_control_add_comment).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(Looper.getMainLooper()).idle();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Please enter your comment", ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.et_comment_input)).setText("Lemonade from me");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHarness.waitFor("the new comment", () -> list.getAdapter().getCount() == 3);
        assertEquals("Lemonade from me", ((Comment) list.getAdapter().getItem(0)).getComment());
        // The new comment is confirmed on the server through bob's session, by slug picnic.
        assertTrue(Backend.call(bob, "getMeetup", "meetup", "picnic").contains("Lemonade from me"));

        TextView up = screen.findViewById(R.id.tv_event_upvote);
        TextView down = screen.findViewById(R.id.tv_event_downvote);
        // The arrow's colour changes straight after the click, before the server answers, so the
        // server's score is polled separately; the downvote also turns the up arrow back to the
        // neutral colour and, with bob's upvote, brings the score to 0.
        up.performClick();
        assertEquals(screen.getResources().getColor(R.color.upvote), up.getCurrentTextColor());
        AppHarness.waitFor("the upvote", () -> withUpvote(bob).contains("\"score\":2"));
        down.performClick();
        assertEquals(screen.getResources().getColor(R.color.downvote), down.getCurrentTextColor());
        assertEquals(screen.getResources().getColor(R.color.novote_white), up.getCurrentTextColor());
        AppHarness.waitFor("the downvote", () -> withUpvote(bob).contains("\"score\":0"));
    }

    @Test
    public void offlineTheCommentsComeFromTheirOwnCacheNotTheConversations() throws ReflectiveOperationException {
        String bob = Backend.loginCookie("bob", "secret", "bobs-phone");
        Backend.call(bob, "createMeetup", "name", "Picnic", "datetime", "2099-06-01 12:00",
                "location", "Hyde Park", "about", "Bring food", "type", "0", "lat", "", "long", "");
        Backend.call(bob, "addComment", "type", "meetup", "id", "1", "content", "Who brings drinks?", "parent", "", "anonymous", "0");
        Home home = AppHarness.startLoggedIn("alice");
        Vote event = new Vote();
        set(event, "total", 1);
        set(event, "replyCount", 1);
        AppHarness.app().currentEvent = event;
        ListView list = AppHarness.launch(EventComments.class, new Intent()).findViewById(R.id.lv_comments);
        AppHarness.waitFor("the comments", () -> list.getAdapter().getCount() == 2);

        // Bob's message gives the conversations screen a row to load while the server is still up.
        ConversationsTest.send(bob, "alice", "Hello Alice");
        shadowOf(home).clickMenuItem(R.id.messaging);
        ListView rows = AppHarness.next(home, PrivateConversations.class).findViewById(R.id.lv_private_conversations);
        AppHarness.waitFor("the conversations", () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);

        // With the server down, a second EventComments must still show its two entries, so the
        // comments come from a cache of their own, and loading the conversations in between must
        // not take their place.
        Backend.setDown(true);
        ListView again = AppHarness.launch(EventComments.class, new Intent()).findViewById(R.id.lv_comments);
        AppHarness.waitFor("the comments from the cache", () -> again.getAdapter().getCount() == 2);
    }

    @Test
    public void withoutAnEventTheScreenSaysSo() {
        // With no event, the screen shows an error in tv_message and loads nothing.
        AppHarness.app().currentEvent = null;
        EventComments screen = AppHarness.launch(EventComments.class, new Intent());
        assertEquals("Couldn't get the event, please try again", ((TextView) screen.findViewById(R.id.tv_message)).getText().toString());
    }
}
