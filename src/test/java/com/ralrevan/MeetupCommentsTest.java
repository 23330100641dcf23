/*
 * Tests the Comments tab of bob's meetup as alice sees it: posting, replying, voting and deleting.
 * setUp uses bob's session to create the meetup and one top-level comment, logs alice in, opens
 * the meetup by its link and takes the list from the Comments page. Each test drives that list and
 * compares it with what getMeetup returns to alice or bob. The row helpers repopulate the ListView
 * before each read, since Robolectric lays out no children by itself and the adapter changes after
 * each action.
 */
package com.ralrevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrevan.adapters.CommentAdapter;
import com.ralrevan.core.AppUtils;
import com.ralrevan.models.Comment;
import com.ralrevan.server.Backend;
import com.ralrevan.views.MeetupDetails;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MeetupCommentsTest {

    private String bob;
    private MeetupDetails details;
    private ListView list;

    /** Bob's meetup with his comment on it; alice opens its Comments tab. */
    @Before
    public void setUp() {
        AppHarness.startServer();
        bob = Backend.loginCookie("bob", "secret", "bobs-phone");
        // Type "0" with empty coordinates gives the three tabs that setUp waits for.
        Backend.call(bob, "createMeetup", "name", "Picnic", "datetime", "2099-06-01 12:00",
                "location", "Hyde Park", "about", "Bring food", "type", "0", "lat", "", "long", "");
        // An empty parent makes this a top-level comment, which becomes row 0 of the list.
        Backend.call(bob, "addComment", "type", "meetup", "id", "1", "content", "Who brings drinks?", "parent", "", "anonymous", "0");
        AppHarness.startLoggedIn("alice");
        details = MeetupDetailsTest.open("picnic");
        AppHarness.waitFor("the tabs", () -> details.getActionBar().getTabCount() == 3);
        list = MeetupDetailsTest.tab(details, "Comments").findViewById(R.id.lv_meetup_comments);
        // The list must be visible, not replaced by an empty or loading view, before any test uses
        // it.
        assertEquals(View.VISIBLE, list.getVisibility());
    }

    private View row(int position) {
        shadowOf(list).populateItems();
        return list.getChildAt(position);
    }

    private String text(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    private void send(String text) {
        // The input box and send icon sit on the tab's page, which is the list's parent view.
        View page = (View) list.getParent();
        ((EditText) page.findViewById(R.id.et_comment_input)).setText(text);
        page.findViewById(R.id.iv_comment_send).performClick();
    }

    /** The meetup as the given session sees it. */
    private static String meetup(String sid) {
        return Backend.call(sid, "getMeetup", "meetup", "picnic");
    }

    @Test
    public void postReplyVoteAndDeleteOnesOwnComment() {
        assertEquals("Who brings drinks?", text(0, R.id.tv_comment_content));
        assertEquals("bob", text(0, R.id.tv_comment_username));

        // Text made only of spaces is refused on the phone with a toast, and the list keeps its
        // one comment.
        send("   ");
        assertEquals("Please enter your comment", ShadowToast.getTextOfLatestToast());
        assertEquals(1, list.getAdapter().getCount());

        send("I bring cake");
        AppHarness.waitForToast("Comment posted successfully");
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("I bring cake", text(1, R.id.tv_comment_content));
        // The new comment is also on the server, as seen through alice's own session.
        assertTrue(meetup(AppUtils.getSessionId(details)).contains("I bring cake"));

        row(0).findViewById(R.id.tv_comment_reply).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.et_comment_input)).setText("Me, lemonade");
        // Idling the main looper lets the dialog's pending work run before its Post button is
        // pressed.
        shadowOf(Looper.getMainLooper()).idle();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHarness.waitForToast("Comment posted successfully");
        assertEquals("1", text(0, R.id.tv_comment_replies_count));
        assertEquals("Me, lemonade", text(1, R.id.tv_comment_content));
        int indent = ((ViewGroup.MarginLayoutParams) row(1).findViewById(R.id.ll_inner_container).getLayoutParams()).leftMargin;
        // Replies are indented by a positive left margin on their inner container.
        assertTrue(indent > 0);
        // The server stores the reply under parent 1 at level 2, with score 0 and no vote classes.
        assertTrue(meetup(bob).contains("\"comment\":\"Me, lemonade\",\"score\":0,\"upclass\":\"\",\"downclass\":\"\",\"parent\":1,\"level\":2"));

        row(0).findViewById(R.id.tv_comment_upvote).performClick();
        // The points label changes at once, while the server's score is waited for.
        assertEquals("1 point", text(0, R.id.tv_comment_points));
        AppHarness.waitFor("the vote", () -> meetup(bob).contains("\"score\":1"));

        row(2).findViewById(R.id.rl_comment_container).performLongClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete this comment?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHarness.waitForToast("Comment deleted");
        // Two rows remain, bob's comment and the reply, and the server no longer has the deleted
        // text.
        assertEquals(2, list.getAdapter().getCount());
        assertFalse(meetup(bob).contains("I bring cake"));

        // After a reply the inline box still posts its own text
        send("Paper cups too");
        AppHarness.waitForToast("Comment posted successfully");
        assertTrue(meetup(bob).contains("Paper cups too"));
    }

    @Test
    public void theSameArrowTakesTheVoteBackAndTheOtherSwitchesIt() {
        String alice = AppUtils.getSessionId(details);
        row(0).findViewById(R.id.tv_comment_upvote).performClick();
        // upclass " selected" is how the server marks the alice's current upvote.
        AppHarness.waitFor("the upvote", () -> meetup(alice).contains("\"score\":1,\"upclass\":\" selected\",\"downclass\":\"\""));
        // Clicking the same arrow again takes the vote back, so the label returns to 0 points.
        row(0).findViewById(R.id.tv_comment_upvote).performClick();
        assertEquals("0 points", text(0, R.id.tv_comment_points));
        AppHarness.waitFor("the vote taken back", () -> meetup(alice).contains("\"score\":0,\"upclass\":\"\",\"downclass\":\"\""));

        row(0).findViewById(R.id.tv_comment_upvote).performClick();
        AppHarness.waitFor("the upvote", () -> meetup(alice).contains("\"score\":1"));
        // Down after up switches the vote, taking the score from 1 straight to -1.
        row(0).findViewById(R.id.tv_comment_downvote).performClick();
        assertEquals("-1 points", text(0, R.id.tv_comment_points));
        AppHarness.waitFor("the switch to down", () -> meetup(alice).contains("\"score\":-1,\"upclass\":\"\",\"downclass\":\" selected\""));
        // None of these votes shows a toast.
        assertTrue(ShadowToast.shownToastCount() == 0);
    }

    @Test
    public void anotherUsersCommentCannotBeDeleted() {
        // reset clears dialogs from setUp, so the null check sees only what this long press opens.
        ShadowAlertDialog.reset();
        row(0).findViewById(R.id.rl_comment_container).performLongClick();
        // A long press on another user's comment opens no delete dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        CommentAdapter adapter = (CommentAdapter) list.getAdapter();
        // Calling deleteComment directly skips the missing dialog; the server refuses, the error
        // toast shows and the comment stays in the list and on the server.
        adapter.deleteComment((Comment) adapter.getItem(0), 0);
        AppHarness.waitForToast("There was a problem deleting the comment, please try again");
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(meetup(bob).contains("Who brings drinks?"));
    }
}
