/*
 * Checks polls on the Share screen: how each option row shows its selection, share and voter
 * count, and what the server records after alice taps options. setUp starts the server and has bob
 * ask a two-option single-choice poll, question 1. Each test then calls open to log alice in and
 * reach the screen, which sets home and page. option finds a row by its label, shown reduces a row
 * to a short string, votes rebuilds the server's voter lists from getTopics JSON, and vote taps an
 * option and polls votes until they match.
 */
package com.ralrevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ralrevan.server.Backend;
import com.ralrevan.views.Home;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xxhdpi")
public class QuestionPollTest {

    private String bob;
    /**
     * Set only by open; option and shown read page, so they need open to have run first.
     */
    private Home home;
    private View page;

    @Before
    public void setUp() {
        AppHarness.startServer();
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        bob = Backend.loginCookie("bob", "secret", "bobs-phone");
        QuestionsTest.ask(bob, "Tea or coffee?", "Which one", 6, false, false, "[\"Tea\",\"Coffee\"]");
    }

    private void open() {
        home = AppHarness.startLoggedIn("alice");
        page = QuestionsTest.openShare(home);
    }

    /** The option row of the shown poll, by its text. */
    private View option(String text) {
        LinearLayout options = page.findViewById(R.id.ll_poll_options_container);
        // Rows are matched on the text of tv_name, and a missing label ends the test with an
        // AssertionError naming it.
        for (int i = 0; i < options.getChildCount(); i++) {
            if (text.equals(((TextView) options.getChildAt(i).findViewById(R.id.tv_name)).getText().toString())) {
                return options.getChildAt(i);
            }
        }
        throw new AssertionError("no option " + text);
    }

    /** What a row shows: whether it is ticked, its share and its voter count, e.g. "x 50% 1". */
    private String shown(String text) {
        View row = option(text);
        // Single-choice polls show the radio button and multiple-choice ones the check box, hiding
        // the other. A box therefore counts only when it is both checked and visible.
        boolean ticked = ((RadioButton) row.findViewById(R.id.rb_select)).isChecked() && row.findViewById(R.id.rb_select).getVisibility() == View.VISIBLE
                || ((CheckBox) row.findViewById(R.id.cb_select)).isChecked() && row.findViewById(R.id.cb_select).getVisibility() == View.VISIBLE;
        // The progress value is read as the percentage; for example, one of two voters gives 50,
        // shown as "x 50% 1" when ticked.
        return (ticked ? "x " : "- ") + ((ProgressBar) row.findViewById(R.id.pb_vote_tracker)).getProgress() + "% "
                + ((TextView) row.findViewById(R.id.tv_voter_count)).getText();
    }

    /** The server's voters of each option of a question, e.g. "Tea=carol Coffee=alice,bob". */
    private String votes(int question) throws Exception {
        // Asks for a single question by number in category 0 and reads data.current, which holds
        // its options and their voters.
        JSONObject post = new JSONObject(Backend.call(bob, "getTopics",
                "category", "0", "question", String.valueOf(question))).getJSONObject("data").getJSONObject("current");
        StringBuilder all = new StringBuilder();
        JSONArray options = post.getJSONArray("options");
        for (int i = 0; i < options.length(); i++) {
            JSONArray voters = options.getJSONObject(i).getJSONArray("votes");
            // Options are separated by one space and voters by commas, so an option with no voters
            // ends in "=", as in "Tea= Coffee=alice".
            all.append(i > 0 ? " " : "").append(options.getJSONObject(i).getString("text")).append("=");
            for (int j = 0; j < voters.length(); j++) {
                all.append(j > 0 ? "," : "").append(voters.getJSONObject(j).getString("username"));
            }
        }
        return all.toString();
    }

    /** Taps an option and waits until the server holds the given votes. */
    private void vote(String text, int question, String expected) throws Exception {
        option(text).performClick();
        // The vote reaches the server asynchronously, so this polls for up to 20 seconds. waitFor
        // with an always-true condition serves as a short wait that lets the app run.
        long end = System.currentTimeMillis() + 20000;
        while (!expected.equals(votes(question)) && System.currentTimeMillis() < end) {
            AppHarness.waitFor("a moment", () -> true);
        }
        // If the deadline passes, this reports the last server state against the expected one.
        assertEquals(expected, votes(question));
    }

    @Test
    public void voteAndSeeTheSharesAndTheVoters() throws Exception {
        // Carol votes on option 1 before alice's app starts; the checks below show this is Tea
        // with her single vote.
        Backend.call(Backend.loginCookie("carol", "secret", "carols-phone"), "voteTopicOption", "id", "1", "option", "1");
        open();
        assertEquals("poll: Tea or coffee?", QuestionsTest.shownTitle(page));
        assertEquals("Which one", QuestionsTest.text(page, R.id.tv_poll_content));
        // Question 1 was asked with multiple false, so only radio buttons show.
        assertEquals(View.VISIBLE, option("Tea").findViewById(R.id.rb_select).getVisibility());
        assertEquals(View.GONE, option("Tea").findViewById(R.id.cb_select).getVisibility());
        assertEquals("- 100% 1", shown("Tea"));
        assertEquals("- 0% 0", shown("Coffee"));

        // After alice picks Coffee, each option holds one of two votes, 50% apiece, and only
        // Coffee is ticked.
        vote("Coffee", 1, "Tea=carol Coffee=alice");
        assertEquals("- 50% 1", shown("Tea"));
        assertEquals("x 50% 1", shown("Coffee"));

        // Tapping the voter count opens a dialog with one child per voter of that option.
        option("Coffee").findViewById(R.id.rl_voter_count_container).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        LinearLayout voters = dialog.findViewById(R.id.ll_voters_container);
        assertEquals(1, voters.getChildCount());
        assertEquals("alice", ((TextView) voters.getChildAt(0).findViewById(R.id.tv_username)).getText().toString());
        dialog.dismiss();

        // Tapping the poll's image starts the author's profile.
        page.findViewById(R.id.iv_poll_image).performClick();
        assertEquals("bob", MeetupDetailsTest.startedProfile(home));
    }

    @Test
    public void aVoteIsTakenBackMovedOnSingleChoiceAndKeptOnMultipleChoice() throws Exception {
        // Asked after setUp's poll, so it is question 2 and is shown first; multiple is true.
        QuestionsTest.ask(bob, "Which fruits?", "Pick any", 6, false, true, "[\"Apple\",\"Pear\"]");
        open();
        assertEquals("poll: Which fruits?", QuestionsTest.shownTitle(page));
        assertEquals(View.VISIBLE, option("Apple").findViewById(R.id.cb_select).getVisibility());
        assertEquals(View.GONE, option("Apple").findViewById(R.id.rb_select).getVisibility());
        vote("Apple", 2, "Apple=alice Pear=");
        // On a multiple-choice poll a second pick adds to the first instead of replacing it.
        vote("Pear", 2, "Apple=alice Pear=alice");
        assertTrue(shown("Apple").startsWith("x ") && shown("Pear").startsWith("x "));

        // The swipe moves back to question 1, the single-choice poll.
        QuestionsTest.older(page);
        assertEquals("poll: Tea or coffee?", QuestionsTest.shownTitle(page));
        vote("Tea", 1, "Tea=alice Coffee=");
        // On single choice, picking Coffee moves alice's vote away from Tea.
        vote("Coffee", 1, "Tea= Coffee=alice");
        assertEquals("- 0% 0", shown("Tea"));
        assertEquals("x 100% 1", shown("Coffee"));
        // Tapping the chosen option again takes the vote back, leaving no voters at all.
        vote("Coffee", 1, "Tea= Coffee=");
        assertEquals("- 0% 0", shown("Coffee"));

        // With the server down the tap fails with a toast. The server is brought back up before
        // votes is called, since that read needs it too.
        Backend.setDown(true);
        option("Tea").performClick();
        AppHarness.waitFor("the toast", () -> "There was a problem voting, please try again".equals(ShadowToast.getTextOfLatestToast()));
        Backend.setDown(false);
        assertFalse(votes(1).contains("alice"));
    }
}
