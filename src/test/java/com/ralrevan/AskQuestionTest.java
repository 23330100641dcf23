/*
 * Posts a multiple-choice poll and an anonymous question through the new question screen and
 * checks both what the server stored and how the share screen shows them. The ask helper fills and
 * sends the form and waits for the screen to close with its toast, and the test reaches the screen
 * once from Home's menu and once from the share page's own add control.
 */
package com.ralrevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.ralrevan.core.AppUtils;
import com.ralrevan.server.Backend;
import com.ralrevan.views.CreateEntity;
import com.ralrevan.views.Home;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AskQuestionTest {

    /** Fills the new question screen and sends it; options one a line. */
    static void ask(CreateEntity create, String title, String text, String category, boolean anonymous,
            String options, boolean multiple) {
        // Checks the screen opened in its question form before any field is filled.
        assertEquals("New question", create.getTitle().toString());
        Spinner categories = create.findViewById(R.id.sp_create_question_category);
        // The categories arrive asynchronously, so the spinner is empty until they do.
        AppHarness.waitFor("the categories", () -> categories.getCount() > 0);
        // Selects by matching label; with no match the default stays selected, and with duplicates
        // the last match wins.
        for (int i = 0; i < categories.getCount(); i++) {
            if (category.equals(categories.getItemAtPosition(i))) {
                categories.setSelection(i);
            }
        }
        ((EditText) create.findViewById(R.id.et_create_question_title)).setText(title);
        ((EditText) create.findViewById(R.id.et_create_question_text)).setText(text);
        ((CheckBox) create.findViewById(R.id.cb_create_question_anonymous)).setChecked(anonymous);
        ((EditText) create.findViewById(R.id.et_create_question_options)).setText(options);
        ((CheckBox) create.findViewById(R.id.cb_create_question_multiple)).setChecked(multiple);
        create.findViewById(R.id.btn_create_submit).performClick();
        // Finishing alone could follow other outcomes, so the toast text is checked as well.
        AppHarness.waitFor("the question to be posted", () -> create.isFinishing());
        assertEquals("Question posted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void askAPollAndAnAnonymousQuestionThatShowOnTheShareScreen() {
        AppHarness.startServer();
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        Home home = AppHarness.startLoggedIn("alice");
        QuestionsTest.share(home);
        View empty = home.findViewById(R.id.dl_filters_nav);
        // The visible message in the filters panel means no question is listed yet.
        AppHarness.waitFor("no questions yet", () -> empty.findViewById(R.id.tv_message).getVisibility() == View.VISIBLE);

        shadowOf(home).clickMenuItem(R.id.menu_add_question);
        // Four lines with one blank; the share page later shows three option rows, so the blank
        // line makes no option.
        ask(AppHarness.next(home, CreateEntity.class), "Pizza toppings?", "Choose any", "Food", false,
                "Cheese\nHam\n\nPineapple", true);
        // Reads the stored topics straight from the server with alice's session, independent of
        // what the app displays.
        String seen = Backend.call(AppUtils.getSessionId(home), "getTopics", "category", "6");
        // The first option is stored with id 1, and the checked multiple box is stored as
        // multiple_selections 1.
        assertTrue(seen, seen.contains("\"username\":\"alice\",\"title\":\"Pizza toppings?\"")
                && seen.contains("\"options\":[{\"id\":1,\"text\":\"Cheese\"") && seen.contains("\"multiple_selections\":1"));

        View page = QuestionsTest.openShare(home);
        // Polls are shown with a "poll: " prefix before the title.
        assertEquals("poll: Pizza toppings?", QuestionsTest.shownTitle(page));
        LinearLayout options = page.findViewById(R.id.ll_poll_options_container);
        assertEquals(3, options.getChildCount());
        // Each option row shows a checkbox because the poll allows several selections.
        assertEquals(View.VISIBLE, options.getChildAt(2).findViewById(R.id.cb_select).getVisibility());

        // The share page's own add control opens the same question screen as the menu item.
        page.findViewById(R.id.ll_control_add_question).performClick();
        ask(AppHarness.next(home, CreateEntity.class), "Am I alone?", "Asking for a friend", "Relationships", true, "", false);
        page = QuestionsTest.openShare(home);
        assertEquals("Am I alone?", QuestionsTest.shownTitle(page));
        // The anonymous question shows "anonymous" in place of alice's username.
        assertEquals("anonymous", QuestionsTest.text(page, R.id.tv_question_username));
    }
}
