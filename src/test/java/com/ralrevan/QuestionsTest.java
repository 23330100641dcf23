/*
 * Tests how the Share screen lists questions. Swipes move between older and newer questions, and
 * the categories list filters them. Links, anonymity and server failures change what shows. The
 * file also holds the static helpers that the other question tests call: ask creates a question
 * through Backend, share and openShare reach the screen, and swipe, older, newer and pause drive
 * gestures and let time pass. setUp starts the server and logs bob in for every test, and
 * questions are created before alice's app starts.
 */
package com.ralrevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrevan.core.AppUtils;
import com.ralrevan.server.Backend;
import com.ralrevan.views.Home;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

/** Browsing questions on the Share screen, on a phone 1080 px across so that a swipe can pass 300 px. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xxhdpi")
public class QuestionsTest {

    private String bob;

    @Before
    public void setUp() {
        AppHarness.startServer();
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        bob = Backend.loginCookie("bob", "secret", "bobs-phone");
    }

    /** Asks a question from another phone; options is a JSON array, "[]" for none. */
    static void ask(String sid, String title, String text, int category, boolean anonymous, boolean multiple, String options) {
        // The flags go as "1" or "0" and the category as its number; questions asked with 6 are
        // the ones later listed under Food.
        Backend.call(sid, "createQuestion", "title", title, "topic", text, "category", String.valueOf(category),
                "anonymous", anonymous ? "1" : "0", "multiple_selections", multiple ? "1" : "0", "options", options);
    }

    /** Picks Share in the main drawer. */
    static void share(Home home) {
        ((ListView) AppHarness.ready(home).findViewById(R.id.lv_main_nav)).performItemClick(null, 2, 2);
    }

    /** Opens Share from the main drawer and returns the screen once a question shows. */
    static View openShare(Home home) {
        share(home);
        View page = home.findViewById(R.id.dl_filters_nav);
        // A header view on the comment list is taken as the sign that a question has loaded.
        AppHarness.waitFor("a question", () -> ((ListView) page.findViewById(R.id.lv_comments)).getHeaderViewsCount() > 0);
        return page;
    }

    /**
     * A finger drawn across the screen from one x to the other, below the list's rows; then the
     * pause a hand makes before the next gesture, in which the answers of the requests it caused arrive.
     */
    static void swipe(View page, float from, float to) {
        ListView list = page.findViewById(R.id.lv_comments);
        // 10 px above the list's bottom edge keeps the touch inside the list.
        float y = list.getHeight() - 10;
        long t = SystemClock.uptimeMillis();
        // All four events share the down time t and are 50 ms apart. The middle move sits halfway,
        // for example at 500 going from 900 to 100, so the whole drag covers 800 px.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (from + to) / 2, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, to, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, to, y, 0));
        // The pause is 300 ms.
        pause(300);
    }

    /** The user does nothing for a while; the app goes on. */
    static void pause(long millis) {
        // Uses wall-clock time, so the wait ends once millis have passed, while waitFor keeps the
        // app running.
        long end = System.currentTimeMillis() + millis;
        AppHarness.waitFor("the pause", () -> System.currentTimeMillis() > end);
    }

    static void older(View page) {
        // Dragging right to left, from 900 to 100, shows the next older question; newer drags the
        // other way.
        swipe(page, 900, 100);
    }

    static void newer(View page) {
        swipe(page, 100, 900);
    }

    static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /** The title the screen shows: a plain question's above it, a poll's in its header. */
    static String shownTitle(View page) {
        // A plain question shows tv_question_title. Otherwise the poll's header field holds the
        // title, and the "poll: " prefix keeps the two cases apart.
        return page.findViewById(R.id.tv_question_title).getVisibility() == View.VISIBLE
                ? text(page, R.id.tv_question_title) : "poll: " + text(page, R.id.tv_poll_username);
    }

    private static void assertToast(String text) {
        assertEquals(text, ShadowToast.getTextOfLatestToast());
        // Resetting means a later assertToast sees only newer toasts, so a repeated message can't
        // be matched by an old one.
        ShadowToast.reset();
    }

    @Test
    public void browseBySwipesAndCategoriesAndOpenTheAuthorsProfile() {
        ask(bob, "Tea or coffee?", "Which one", 6, false, false, "[\"Tea\",\"Coffee\"]");
        ask(bob, "Best film", "Name one", 3, false, false, "[]");
        ask(bob, "Fish & chips?", "Salt & vinegar\nor not", 6, false, false, "[]");
        Home home = AppHarness.startLoggedIn("alice");
        View page = openShare(home);
        // The first visit opens a help dialog with this title; the last check of this test shows
        // it does not come back.
        assertEquals("How I do dis?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The last question asked shows first.
        assertEquals("Fish & chips?", shownTitle(page));
        assertEquals("bob", text(page, R.id.tv_question_username));
        assertEquals("Salt & vinegar\nor not", text(page, R.id.tv_question_content));

        newer(page);
        // Nothing is newer than the first question shown, so this swipe only brings a toast.
        assertToast("No newer questions");
        older(page);
        assertEquals("Best film", shownTitle(page));
        older(page);
        assertEquals("poll: Tea or coffee?", shownTitle(page));
        older(page);
        assertToast("No older questions");
        newer(page);
        assertEquals("Best film", shownTitle(page));

        page.findViewById(R.id.iv_question_image).performClick();
        assertEquals("bob", MeetupDetailsTest.startedProfile(home));

        // a look at the question before picking a category; the older ones it asked for arrive
        pause(1000);
        shadowOf(home).clickMenuItem(R.id.menu_categories);
        ListView categories = page.findViewById(R.id.lv_questions_categories);
        assertEquals(View.VISIBLE, categories.getVisibility());
        // The category list has seven entries with All first, and the item at position 6 is named
        // Food below.
        assertEquals(7, categories.getAdapter().getCount());
        shadowOf(categories).populateItems();
        assertEquals("All", ((TextView) categories.getChildAt(0).findViewById(R.id.tv_questions_categories_item_title)).getText().toString());
        categories.performItemClick(null, 6, 6);
        assertEquals("Food", text(page, R.id.tv_category_name));
        // Only questions asked with category 6 remain, so Best film, asked with 3, is skipped by
        // the swipes below.
        AppHarness.waitFor("the newest in Food", () -> "Fish & chips?".equals(shownTitle(page)));
        older(page);
        assertEquals("poll: Tea or coffee?", shownTitle(page));
        older(page);
        assertToast("No older questions");

        // the help shows on the first visit only
        ShadowAlertDialog.reset();
        openShare(home);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void olderQuestionsLoadWhileSwiping() {
        // Fourteen questions in category 1, the last asked shown first. Each swipe waits for the
        // next older one, since later questions arrive while swiping.
        for (int i = 1; i <= 14; i++) {
            ask(bob, "Question " + i, "Text " + i, 1, false, false, "[]");
        }
        View page = openShare(AppHarness.startLoggedIn("alice"));
        for (int i = 13; i >= 1; i--) {
            older(page);
            String title = "Question " + i;
            AppHarness.waitFor(title, () -> title.equals(shownTitle(page)));
        }
        older(page);
        assertToast("No older questions");
    }

    @Test
    public void aQuestionLinkOrNotificationOpensThatQuestion() {
        ask(bob, "Tea or coffee?", "Which one", 6, false, false, "[\"Tea\",\"Coffee\"]");
        ask(bob, "Best film", "Name one", 3, false, false, "[]");
        Home home = AppHarness.startLoggedIn("alice");
        // as Notifications and the link handler do with the slug of "questions/<slug>"
        AppHarness.app().getUserSession().setCurrentTab("tea-or-coffee");
        // showScreen(2) opens Share directly, and the slug set just before is asserted to pick the
        // question shown.
        Home.instance.showScreen(2);
        View page = home.findViewById(R.id.dl_filters_nav);
        AppHarness.waitFor("the question", () -> "poll: Tea or coffee?".equals(shownTitle(page)));
    }

    @Test
    public void anAnonymousQuestionHidesItsAuthor() {
        ask(bob, "Secret crush?", "Tell me", 5, true, false, "[]");
        Home home = AppHarness.startLoggedIn("alice");
        View page = openShare(home);
        assertEquals("Secret crush?", shownTitle(page));
        assertEquals("anonymous", text(page, R.id.tv_question_username));
        page.findViewById(R.id.iv_question_image).performClick();
        // An anonymous author's image starts no activity.
        assertNull(shadowOf(home).getNextStartedActivity());
        String seen = Backend.call(AppUtils.getSessionId(home), "getTopics", "category", "0");
        // The server gives uid 0 and the name anonymous, and bob appears nowhere in the response.
        assertTrue(seen, seen.contains("\"uid\":0,\"username\":\"anonymous\"") && !seen.contains("bob"));
    }

    @Test
    public void errorsShowTheCodesMessages() {
        Home home = AppHarness.startLoggedIn("alice");
        // With the server down, Share shows a toast and also a message in tv_message.
        Backend.setDown(true);
        share(home);
        View page = home.findViewById(R.id.dl_filters_nav);
        AppHarness.waitFor("the toast", () -> "There was a problem contacting the server, please try again".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("There was a problem getting the default search information from the server, please try again", text(page, R.id.tv_message));

        Backend.setDown(false);
        // With the server back but no question asked in this test, the message changes to say
        // questions could not be displayed.
        share(home);
        TextView message = home.findViewById(R.id.dl_filters_nav).findViewById(R.id.tv_message);
        AppHarness.waitFor("no questions", () -> "There was a problem displaying questions".equals(message.getText().toString()));
    }
}
