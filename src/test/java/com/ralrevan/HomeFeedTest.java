/*
 * Tests the home feed of upcoming meetups in Home: the rows, the count-me-in and count-me-out
 * buttons and their effect on the server, row reuse, and the toast shown when the startup call
 * fails. Meetups are created through bob's session with Backend calls before alice's Home starts,
 * so they exist on its first load.
 */
package com.ralrevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrevan.core.AppUtils;
import com.ralrevan.server.Backend;
import com.ralrevan.views.Home;
import com.ralrevan.views.Login;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeFeedTest {

    @Before
    public void setUp() {
        AppHarness.startServer();
    }

    /** The first row of the feed, once it shows. */
    static View firstRow(Home home) {
        // The feed list may not exist yet when Home starts, so each poll looks it up again,
        // populates its rows and returns false until one shows; the row is then read by the same
        // lookup.
        AppHarness.waitFor("the feed", () -> {
            ListView feed = home.findViewById(R.id.lv_upcoming);
            if (feed == null) {
                return false;
            }
            shadowOf(feed).populateItems();
            return feed.getChildCount() > 0;
        });
        return ((ListView) home.findViewById(R.id.lv_upcoming)).getChildAt(0);
    }

    @Test
    public void theFeedShowsUpcomingMeetupsAndCountsMeInAndOut() {
        String bob = Backend.loginCookie("bob", "secret", "bobs-phone");
        String created = Backend.call(bob, "createMeetup", "name", "Board games", "datetime", "2099-01-02 18:00",
                "location", "Library", "about", "Bring a game", "type", "0", "lat", "", "long", "");
        // The reply must contain the slug board-games, which the getMeetup calls below use.
        assertTrue(created, created.contains("board-games"));

        Home home = AppHarness.startLoggedIn("alice");
        View row = firstRow(home);
        assertEquals("Board games", ((TextView) row.findViewById(R.id.tv_title)).getText().toString());
        View in = row.findViewById(R.id.btn_countme_in);
        View out = row.findViewById(R.id.btn_countme_out);

        // The buttons swap: counting in makes out visible and in INVISIBLE, and the server then
        // reports attending true for alice; counting out reverses both.
        in.performClick();
        AppHarness.waitFor("count me out", () -> out.getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, in.getVisibility());
        String sid = AppUtils.getSessionId(home);
        assertTrue(Backend.call(sid, "getMeetup", "meetup", "board-games").contains("\"attending\":true"));

        out.performClick();
        AppHarness.waitFor("count me in", () -> in.getVisibility() == View.VISIBLE);
        assertTrue(Backend.call(sid, "getMeetup", "meetup", "board-games").contains("\"attending\":false"));
    }

    @Test
    public void aReusedRowShowsOnlyItsOwnMeetupsAttendees() {
        String bob = Backend.loginCookie("bob", "secret", "bobs-phone");
        for (String[] meetup : new String[][] {{"Board games", "2099-01-02 18:00"}, {"Chess", "2099-01-03 18:00"}}) {
            Backend.call(bob, "createMeetup", "name", meetup[0], "datetime", meetup[1],
                    "location", "Library", "about", "Bring a game", "type", "0", "lat", "", "long", "");
        }
        // Only board games gets an attendee, bob, so the first row shows a picture in slot 1 and
        // the Chess row must not.
        Backend.call(bob, "attendMeetup", "meetup", "board-games");

        Home home = AppHarness.startLoggedIn("alice");
        View row = firstRow(home);
        assertEquals(View.VISIBLE, row.findViewById(R.id.iv_picture_1).getVisibility());
        // The list hands the row on to the next meetup, as when it scrolls
        ListView feed = home.findViewById(R.id.lv_upcoming);
        // Passing the first row as convertView for position 1 mimics scrolling; the recycled row
        // must take Chess's title and hide the picture left from the earlier meetup.
        View reused = feed.getAdapter().getView(1, row, feed);
        assertEquals("Chess", ((TextView) reused.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(View.INVISIBLE, reused.findViewById(R.id.iv_picture_1).getVisibility());
    }

    @Test
    public void aServerErrorShowsTheCodesMessage() {
        // A session that has already called saveWelcome is made for alice's device, so the sign-in
        // leads on to Home; the server goes down once Login finishes, and Home's startup call must
        // then fail with this toast.
        String earlier = Backend.loginCookie("alice", "secret", AppUtils.getDeviceUniqueId(AppHarness.app()));
        Backend.call(earlier, "saveWelcome");
        Login login = AppHarness.next(AppHarness.startApp(), Login.class);
        AppHarness.signInOnPage(login, "alice", "secret");
        AppHarness.waitFor("login to finish", () -> login.isFinishing());
        Backend.setDown(true);
        AppHarness.next(login, Home.class);
        AppHarness.waitFor("the error", () -> "There was a problem contacting the server, please try again".equals(ShadowToast.getTextOfLatestToast()));
    }
}
