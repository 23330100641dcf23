/*
 * Tests the comments page of a profile screen, which is page 2 of the profile pager. It covers
 * posting, replying through a row's dialog, upvoting, reopening the profile, and deleting with a
 * long press. It also covers the rules that only one's own comments offer deletion and that an
 * empty comment is not sent. Server state is read through bob's session from getProfile, whose
 * comments come as a flat array in thread order, each with a parent field. The setup starts the
 * server and clears the static screen instances before each test.
 */
package com.ralrevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrevan.fragments.MeetupComments;
import com.ralrevan.fragments.Questions;
import com.ralrevan.server.Backend;
import com.ralrevan.views.ProfileDetails;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfileCommentsTest {

    @Before
    public void setUp() {
        AppHarness.startServer();
        // A new app process: no comment screens of an earlier test are open
        MeetupComments.instance = null;
        Questions.instance = null;
    }

    private static ListView list(ProfileDetails profile) {
        return ProfileDetailsTest.page(profile, 2).findViewById(R.id.lv_user_profile_comments);
    }

    private static View row(ListView list, int position) {
        // Rows exist as children only after Robolectric populates the list.
        shadowOf(list).populateItems();
        return list.getChildAt(position);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The comments on bob's profile as bob's server sees them, flat in thread order. */
    private static JSONArray thread(String sid) throws Exception {
        // Returns data.comments of bob's profile, as seen by the session passed in.
        return new JSONObject(Backend.call(sid, "getProfile", "username", "bob")).getJSONObject("data").getJSONArray("comments");
    }

    @Test
    public void commentsArePostedRepliedVotedAndDeleted() throws Exception {
        String bob = Backend.loginCookie("bob", "secret", "bobs-phone");
        AppHarness.startLoggedIn("alice");
        ProfileDetails profile = ProfileDetailsTest.open(AppHarness.app(), "bob");
        // Selecting the Comments tab first, so the empty message is checked on the page being
        // shown.
        profile.getActionBar().selectTab(profile.getActionBar().getTabAt(2));
        View page = ProfileDetailsTest.page(profile, 2);
        assertEquals("No comments to display", text(page, R.id.tv_message));

        // Post
        ((EditText) page.findViewById(R.id.et_comment_input)).setText("Nice profile");
        page.findViewById(R.id.iv_comment_send).performClick();
        AppHarness.waitForToast("Comment posted successfully");
        ListView list = list(profile);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("alice", text(row(list, 0), R.id.tv_comment_username));
        assertEquals("Nice profile", text(row(list, 0), R.id.tv_comment_content));

        // Reply through the row's reply dialog: the thread opens with the reply under it
        row(list, 0).findViewById(R.id.tv_comment_reply).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The main looper is run until idle so the dialog has finished showing before its input is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) dialog.findViewById(R.id.et_comment_input)).setText("Thanks!");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHarness.waitForToast("Comment posted successfully");
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Thanks!", text(row(list, 1), R.id.tv_comment_content));
        // The reply is made in place: no other screen is started.
        assertNull(shadowOf(profile).getNextStartedActivity());
        JSONArray onServer = thread(bob);
        assertEquals(2, onServer.length());
        // The reply's parent is the id of the first comment.
        assertEquals(onServer.getJSONObject(0).getInt("id"), onServer.getJSONObject(1).getInt("parent"));

        // Vote
        row(list, 0).findViewById(R.id.tv_comment_upvote).performClick();
        // The points text changes at once on the phone; the server's score is then polled, with
        // checked exceptions wrapped because the lambda cannot throw them.
        assertEquals("1 point", text(row(list, 0), R.id.tv_comment_points));
        AppHarness.waitFor("the vote", () -> {
            try {
                return thread(bob).getJSONObject(0).getInt("score") == 1;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        // Reopened, the profile lists the comment and its reply after it
        ListView again = list(ProfileDetailsTest.open(AppHarness.app(), "bob"));
        assertEquals("Nice profile", text(row(again, 0), R.id.tv_comment_content));
        assertEquals("Thanks!", text(row(again, 1), R.id.tv_comment_content));

        // Delete my reply with a long press
        row(list, 1).findViewById(R.id.rl_comment_container).performLongClick();
        AlertDialog delete = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete this comment?", shadowOf(delete).getMessage().toString());
        delete.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHarness.waitForToast("Comment deleted");
        assertEquals(1, list.getAdapter().getCount());
        // Only the reply is removed on the server; its parent comment stays.
        assertEquals(1, thread(bob).length());
    }

    @Test
    public void onlyOnesOwnCommentsCanBeDeletedAndAnEmptyOneIsNotSent() throws Exception {
        String bob = Backend.loginCookie("bob", "secret", "bobs-phone");
        AppHarness.startLoggedIn("alice");
        String bobsId = new JSONObject(Backend.call(bob, "getMyProfile")).getJSONObject("data").getString("id");
        // Bob posts a top-level comment on his own profile, so the only row belongs to someone
        // other than alice.
        Backend.call(bob, "addComment", "type", "profile", "id", bobsId, "content", "Welcome", "parent", "", "anonymous", "0");

        ProfileDetails profile = ProfileDetailsTest.open(AppHarness.app(), "bob");
        ListView list = list(profile);
        assertEquals("bob", text(row(list, 0), R.id.tv_comment_username));
        // Earlier dialogs are cleared so that a null here means the long press showed none.
        ShadowAlertDialog.reset();
        row(list, 0).findViewById(R.id.rl_comment_container).performLongClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Sending with the input empty only raises the toast; the server count, the list and the
        // open screen stay as they were.
        ProfileDetailsTest.page(profile, 2).findViewById(R.id.iv_comment_send).performClick();
        assertEquals("Please enter your comment", ShadowToast.getTextOfLatestToast());
        assertEquals(1, thread(bob).length());
        assertFalse(profile.isFinishing());
        assertEquals(1, list.getAdapter().getCount());
    }
}
