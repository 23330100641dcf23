/*
 * Walks through one story from start to finish. Alice asks a question with two poll options
 * through the ask screen, and the same phone then switches to bob. Bob votes for the first option
 * and comments. The end checks read server JSON, fetched with a cookie for alice made from the
 * app's device id, to find the vote, the comment and a notification to alice. Each step depends on
 * the one before: the question exists only because alice's screen created it.
 */
package com.ralrevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrevan.core.AppUtils;
import com.ralrevan.server.Backend;
import com.ralrevan.views.CreateEntity;
import com.ralrevan.views.Home;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;

/** Two new users on one phone: alice asks with a poll; bob votes and comments; alice sees both. */
@RunWith(RobolectricTestRunner.class)
public class QuestionStoryTest {

    @Test
    public void oneAsksWithAPollTheOtherVotesAndComments() {
        AppHarness.startServer();
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);

        // alice asks
        Home home = AppHarness.startLoggedIn("alice");
        QuestionsTest.share(home);
        // The menu item starts CreateEntity, which AppHarness.next returns so its form can be
        // filled; the poll options are given one per line.
        shadowOf(home).clickMenuItem(R.id.menu_add_question);
        AskQuestionTest.ask(AppHarness.next(home, CreateEntity.class), "Weekend plans?", "Where do we go", "General",
                false, "Hike\nMovies", false);

        // bob finds the question, votes and comments
        home = MeetupStoryTest.switchUser(home, "bob");
        View page = QuestionsTest.openShare(home);
        assertEquals("poll: Weekend plans?", QuestionsTest.shownTitle(page));
        LinearLayout options = page.findViewById(R.id.ll_poll_options_container);
        // Hike, the first option, is asserted to show one voter right after the tap, before any
        // wait.
        options.getChildAt(0).performClick();
        TextView hikers = options.getChildAt(0).findViewById(R.id.tv_voter_count);
        assertEquals("1", hikers.getText().toString());
        page.findViewById(R.id.ibtn_control_add_comment).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.et_comment_input)).setText("Hike, with a picnic");
        shadowOf(Looper.getMainLooper()).idle();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ListView list = page.findViewById(R.id.lv_comments);
        // getCount includes the list's header and footer views, so 3 is not the number of comments
        // alone.
        AppHarness.waitFor("the comment", () -> list.getCount() == 3);

        // alice, on her other phone, sees the vote and the comment, and was told of the comment
        String alice = Backend.loginCookie("alice", "secret", AppUtils.getDeviceUniqueId(AppHarness.app()));
        // The vote reaches the server asynchronously, so the check waits for it, and bob must be
        // listed first among Hike's voters.
        AppHarness.waitFor("the vote", () -> Backend.call(alice, "getTopics", "category", "0")
                .contains("\"text\":\"Hike\",\"votes\":[{\"username\":\"bob\""));
        assertTrue(Backend.call(alice, "getTopics", "category", "0").contains("\"username\":\"bob\",\"comment\":\"Hike, with a picnic\""));
        String notes = Backend.call(alice, "getMyNotifications");
        // The server's JSON escapes the slash in the closing tag, as in bob<\/b>, so the expected
        // text carries the escape too.
        assertTrue(notes, notes.contains("bob<\\/b> commented on your question Weekend plans?"));
    }
}
