/*
 * Drives the comment list of the Share screen through Robolectric against a server that AppHarness
 * starts. Bob seeds a question and a comment through Backend calls, and alice acts in the UI. The
 * helpers row, text and count read the ListView in the list field, so a test must assign that
 * field before calling any of them. Each helper skips the list's header views, so position 0 is
 * the first comment. post fills whichever comment dialog is newest, so the click that opens the
 * dialog must come just before it. Server state is checked by searching the raw JSON text that
 * getTopics returns.
 */
package com.ralrevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrevan.core.AppUtils;
import com.ralrevan.server.Backend;
import com.ralrevan.views.Home;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

/** Comments on a question: bob's question with his comment; alice comments, replies, votes and deletes. */
@RunWith(RobolectricTestRunner.class)
public class QuestionCommentsTest {

    /**
     * Set by each test once the Share screen shows; every helper reads it, so calling one earlier
     * fails on a null list.
     */
    private ListView list;

    private View row(int position) {
        // Robolectric does not lay out list children by itself, so populateItems fills them before
        // each read.
        shadowOf(list).populateItems();
        // The header count is added because the question sits in header views above the comments,
        // which makes position 0 the first comment row.
        return list.getChildAt(list.getHeaderViewsCount() + position);
    }

    private String text(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    private int count() {
        // Counts only comment rows. For example, a list count of 3 with one header and no footer
        // gives 2.
        return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** Fills the comment dialog that just opened and posts it, then waits for the row. */
    private void post(String text, boolean anonymous, int rows) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Checking the title first makes a wrong or missing dialog fail here rather than on the
        // field lookups below.
        assertEquals("Post comment", shadowOf(dialog).getTitle().toString());
        ((EditText) dialog.findViewById(R.id.et_comment_input)).setText(text);
        ((CheckBox) dialog.findViewById(R.id.cb_comment_anonymous)).setChecked(anonymous);
        // Lets queued main-looper work run after the fields are filled and before the positive
        // button is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // rows is the total comment count expected once the new one arrives, so the wait ends only
        // when the list has grown to it; for example, 2 after the first post under one existing
        // comment.
        AppHarness.waitFor("the comment", () -> count() == rows);
    }

    @Test
    public void commentAnonymouslyOrNotReplyVoteAndDeleteOnesOwn() {
        AppHarness.startServer();
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        String bob = Backend.loginCookie("bob", "secret", "bobs-phone");
        QuestionsTest.ask(bob, "Best film", "Name one", 3, false, false, "[]");
        // Bob's top-level comment on topic 1, with an empty parent and anonymous 0, becomes
        // alice's first row.
        Backend.call(bob, "addComment", "type", "topic", "id", "1", "content", "Alien", "parent", "", "anonymous", "0");
        Home home = AppHarness.startLoggedIn("alice");
        View page = QuestionsTest.openShare(home);
        list = page.findViewById(R.id.lv_comments);
        assertEquals("Alien", text(0, R.id.tv_comment_content));
        assertEquals("bob", text(0, R.id.tv_comment_username));

        // The comment button here and the menu item below both open the dialog whose title post
        // checks.
        page.findViewById(R.id.ibtn_control_add_comment).performClick();
        post("Heat", false, 2);
        assertEquals("alice", text(1, R.id.tv_comment_username));
        shadowOf(home).clickMenuItem(R.id.menu_add_comment);
        // Posted anonymously, so both the row and bob's view of the server show the name anonymous
        // instead of alice.
        post("Cats, secretly", true, 3);
        assertEquals("anonymous", text(2, R.id.tv_comment_username));
        String seen = Backend.call(bob, "getTopics", "category", "0");
        // The response is passed as the failure message, so a miss prints everything the server
        // sent.
        assertTrue(seen, seen.contains("\"comment\":\"Heat\"") && seen.contains("\"username\":\"anonymous\",\"comment\":\"Cats, secretly\""));

        // Replying to row 0 makes four rows, with the reply shown directly under its parent.
        row(0).findViewById(R.id.tv_comment_reply).performClick();
        post("Aliens, the second", false, 4);
        assertEquals("1", text(0, R.id.tv_comment_replies_count));
        assertEquals("Aliens, the second", text(1, R.id.tv_comment_content));
        // A reply is indented, which the test sees as a positive left margin on its inner
        // container.
        assertTrue(((ViewGroup.MarginLayoutParams) row(1).findViewById(R.id.ll_inner_container).getLayoutParams()).leftMargin > 0);
        // The server stores the reply with parent 1 and level 2, one level below the top-level
        // comment it answers.
        assertTrue(Backend.call(bob, "getTopics", "category", "0").contains("\"comment\":\"Aliens, the second\",\"score\":0,\"upclass\":\"\",\"downclass\":\"\",\"parent\":1,\"level\":2"));
        // Tapping the parent's replies count collapses the reply again, leaving three rows with
        // Heat directly under Alien.
        row(0).findViewById(R.id.ll_comment_replies_count_container).performClick();
        assertEquals(3, count());
        assertEquals("Heat", text(1, R.id.tv_comment_content));

        row(0).findViewById(R.id.tv_comment_upvote).performClick();
        // The row shows the new score at once, while the server's score of 1 is waited for
        // separately below.
        assertEquals("1 point", text(0, R.id.tv_comment_points));
        AppHarness.waitFor("the vote", () -> Backend.call(bob, "getTopics", "category", "0").contains("\"comment\":\"Alien\",\"score\":1"));

        // Heat is alice's own comment and now sits at position 1; a long press on it asks to
        // delete it.
        row(1).findViewById(R.id.rl_comment_container).performLongClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete this comment?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHarness.waitFor("the deletion", () -> "Comment deleted".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, count());
        // Read with alice's session from the app, so the deletion is confirmed from the deleting
        // user's side.
        assertFalse(Backend.call(AppUtils.getSessionId(home), "getTopics", "category", "0").contains("Heat"));
    }

    @Test
    public void tappingTheLastCommentShowsItsRepliesUnderIt() {
        AppHarness.startServer();
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        String bob = Backend.loginCookie("bob", "secret", "bobs-phone");
        QuestionsTest.ask(bob, "Best film", "Name one", 3, false, false, "[]");
        Backend.call(bob, "addComment", "type", "topic", "id", "1", "content", "Alien", "parent", "", "anonymous", "0");
        // The reply is stored under comment 1 before alice's app starts, so the list begins with
        // only its parent.
        Backend.call(bob, "addComment", "type", "topic", "id", "1", "content", "Aliens, the second", "parent", "1", "anonymous", "0");
        list = QuestionsTest.openShare(AppHarness.startLoggedIn("alice")).findViewById(R.id.lv_comments);
        // One row means the reply stays hidden until its parent is tapped.
        AppHarness.waitFor("the comment", () -> count() == 1);

        // performItemClick takes the adapter position, so the header count is passed as the
        // position of the first comment, with id 0.
        list.performItemClick(row(0), list.getHeaderViewsCount(), 0);
        assertEquals(2, count());
        assertEquals("Aliens, the second", text(1, R.id.tv_comment_content));
    }
}
