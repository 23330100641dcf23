/*
 * Runs one end-to-end story under Robolectric, in which a first user creates a meetup from the
 * search screen. That user then logs out, and a second user signs up on the same device, finds the
 * meetup by part of its name, opens it, attends and posts a comment. The last checks skip the UI
 * and call the backend with a fresh session for the first user. They confirm that the attendance
 * and the comment reached the server and raised notifications for her. The server is started
 * before each test, and switchUser reuses helpers of the settings and account tests in a fixed
 * order.
 */
package com.ralrevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrevan.core.AppUtils;
import com.ralrevan.fragments.SearchMeetups;
import com.ralrevan.server.Backend;
import com.ralrevan.views.CreateEntity;
import com.ralrevan.views.Home;
import com.ralrevan.views.MeetupDetails;
import com.ralrevan.views.SettingsCategories;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

/** Two new users on one phone: alice creates a meetup; bob finds it, attends and comments. */
@RunWith(RobolectricTestRunner.class)
public class MeetupStoryTest {

    @Before
    public void setUp() {
        // The server has to be running before any login or backend call made later in the test.
        AppHarness.startServer();
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
    }

    /**
     * Puts a new SearchMeetups fragment into the main navigation container and returns the filters
     * drawer view, in which callers look up the search field, search button and result list.
     */
    private static View hostSearch(Home home) {
        home.getSupportFragmentManager().beginTransaction().replace(R.id.fl_main_nav, new SearchMeetups(), "meetups").commit();
        return home.findViewById(R.id.dl_filters_nav);
    }

    /** Logs out through Settings and signs the next user up on the login page. */
    static Home switchUser(Home home, String username) {
        SettingsCategories settings = SettingsTest.openSettings(home);
        // Logging out needs its confirmation dialog accepted first; only after the positive button
        // is clicked can the login page be found and the next user signed up.
        settings.findViewById(R.id.rl_settings_logout).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return AppHarness.logIn(AccountTest.loginShown(), username);
    }

    @Test
    public void oneCreatesAMeetupTheOtherFindsItAttendsAndComments() {
        // alice creates the meetup
        Home home = AppHarness.startLoggedIn("alice");
        hostSearch(home);
        shadowOf(home).clickMenuItem(R.id.menu_add_meetup);
        // AppHarness.next takes the activity that should have started a screen and the class
        // expected, and returns that started screen.
        CreateEntity create = AppHarness.next(home, CreateEntity.class);
        ((EditText) create.findViewById(R.id.et_create_meetup_name)).setText("Night walk");
        ((EditText) create.findViewById(R.id.et_create_meetup_date)).setText("2099-09-09");
        ((EditText) create.findViewById(R.id.et_create_meetup_time)).setText("21:30");
        ((EditText) create.findViewById(R.id.et_create_meetup_location)).setText("Old town");
        ((EditText) create.findViewById(R.id.et_create_meetup_about)).setText("Torches welcome");
        // Submitting with every field filled in; the screen is expected to close itself once the
        // server has accepted the meetup.
        create.findViewById(R.id.btn_create_submit).performClick();
        AppHarness.waitFor("the meetup to be created", () -> create.isFinishing());
        // The toast is read only after the create screen is finishing, so it is the one raised by
        // the successful create.
        assertEquals("Meetup created", ShadowToast.getTextOfLatestToast());

        // bob finds it by name
        home = switchUser(home, "bob");
        View search = hostSearch(home);
        ((EditText) search.findViewById(R.id.et_search_name)).setText("night");
        // The query is lowercase and only part of the title, so finding the meetup shows that the
        // search matches part of a name regardless of case.
        search.findViewById(R.id.ibtn_search).performClick();
        ListView results = search.findViewById(R.id.lv_meetups);
        // Results arrive asynchronously, so each poll asks Robolectric to lay out the adapter rows
        // again before counting the children.
        AppHarness.waitFor("the result", () -> {
            shadowOf(results).populateItems();
            return results.getChildCount() > 1;
        });
        // With more than one child present, row 0 is expected to be the meetup just created.
        assertEquals("Night walk", ((TextView) results.getChildAt(0).findViewById(R.id.tv_title)).getText().toString());
        results.performItemClick(results.getChildAt(0), 0, 0);
        MeetupDetails details = AppHarness.next(home, MeetupDetails.class);
        // Three tabs mean the details have loaded; the About tab is then read once its text has
        // arrived.
        AppHarness.waitFor("the meetup", () -> details.getActionBar().getTabCount() == 3);
        TextView about = MeetupDetailsTest.tab(details, "About").findViewById(R.id.tv_meetup_about);
        AppHarness.waitFor("the about page", () -> "Torches welcome".equals(about.getText().toString()));

        // attends
        assertEquals("Attend Night walk?", MeetupDetailsTest.attendFromMenu(details));
        // The confirmation dialog's message is checked inside attendFromMenu, and this waits for
        // the server's success toast.
        AppHarness.waitForToast("You are now attending this meetup");

        // and comments
        View comments = MeetupDetailsTest.tab(details, "Comments");
        ((EditText) comments.findViewById(R.id.et_comment_input)).setText("Count me in, I bring a torch");
        comments.findViewById(R.id.iv_comment_send).performClick();
        AppHarness.waitForToast("Comment posted successfully");

        // alice, on her other phone, sees bob going and his comment, and was told of both
        String alice = Backend.loginCookie("alice", "secret", AppUtils.getDeviceUniqueId(AppHarness.app()));
        // The meetup is fetched by the slug night-walk, which the test expects the server to
        // derive from the name Night walk.
        String meetup = Backend.call(alice, "getMeetup", "meetup", "night-walk");
        // The raw JSON is passed as the failure message, so a failed check prints what the server
        // returned.
        assertTrue(meetup, meetup.contains("\"attendees\":[{\"username\":\"bob\"") && meetup.contains("Count me in, I bring a torch"));
        String notes = Backend.call(alice, "getMyNotifications");
        // The server escapes the slash in the closing bold tag as <\/b>, so the texts are searched
        // for in that escaped form.
        assertTrue(notes, notes.contains("bob<\\/b> commented on Night walk") && notes.contains("bob<\\/b> is attending Night walk"));
    }
}
