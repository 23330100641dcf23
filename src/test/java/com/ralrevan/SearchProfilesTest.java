/*
 * Robolectric tests for the People search fragment in Home. Users are created through someone,
 * optionally with saved profile fields and server-set locations. found reads usernames straight
 * from the list's wrapped adapter rather than from laid-out rows, and waitForFound polls until
 * that joined list matches exactly. The tests cover paging by scroll, opening a profile, filters
 * with a map place (using the geocoder shadow from SearchMeetupsTest), the server-kept last search
 * as a new screen's starting point, and searching with option lists stored on the phone.
 */
package com.ralrevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.ralrevan.core.AppUtils;
import com.ralrevan.fragments.SearchProfiles;
import com.ralrevan.models.UserProfile;
import com.ralrevan.server.Backend;
import com.ralrevan.views.Home;
import com.ralrevan.views.LocationSelection;
import com.ralrevan.views.ProfileDetails;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class SearchProfilesTest {

    @Before
    public void setUp() {
        AppHarness.startServer();
    }

    /** Shows the People search where a screen hosts it: in Home's main frame. */
    private static Home searchIn(Home home) {
        // Returns the same Home so it can wrap startLoggedIn. Calling it again puts a fresh
        // fragment in the frame.
        home.getSupportFragmentManager().beginTransaction().replace(R.id.fl_main_nav, new SearchProfiles(), "people").commit();
        return home;
    }

    private static List<String> found(Home home) {
        ListView list = home.findViewById(R.id.lv_profiles);
        List<String> names = new ArrayList<>();
        // The list's adapter is a HeaderViewListAdapter; counting its wrapped adapter leaves out
        // header and footer rows, so only profiles are read.
        HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getWrappedAdapter().getCount(); i++) {
            names.add(((UserProfile) adapter.getWrappedAdapter().getItem(i)).getUsername());
        }
        return names;
    }

    private static void waitForFound(Home home, String names) {
        // Names are joined with commas and no spaces, and order matters: "user01,user02" does not
        // match "user02,user01".
        AppHarness.waitFor("found " + names, () -> String.join(",", found(home)).equals(names));
    }

    /**
     * Picks the first entry whose item equals the label; an AssertionError follows if none does.
     */
    private static void select(Home home, int id, String label) {
        Spinner spinner = home.findViewById(id);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (label.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
                return;
            }
        }
        throw new AssertionError("no " + label);
    }

    /**
     * Logs in with password "secret" on a phone named after the user, e.g. "bob" gives
     * "bobs-phone". The profile varargs are key/value pairs sent as they are, and saveProfile is
     * skipped when none are given.
     */
    private static String someone(String name, String... profile) {
        String sid = Backend.loginCookie(name, "secret", name + "s-phone");
        if (profile.length > 0) {
            Backend.call(sid, "saveProfile", profile);
        }
        return sid;
    }

    @Test
    public void peopleAreFoundPageByPageAndOpen() {
        // %02d pads to user01 through user12, so alphabetical order matches numeric order.
        for (int i = 1; i <= 12; i++) {
            someone(String.format("user%02d", i));
        }
        Home home = searchIn(AppHarness.startLoggedIn("alice"));
        // Only the first ten names come on the first page; user11 and user12 wait for the next.
        waitForFound(home, "user01,user02,user03,user04,user05,user06,user07,user08,user09,user10");

        // Scrolling to the end loads the next page
        ListView list = home.findViewById(R.id.lv_profiles);
        // Calls the scroll listener directly with the first visible row 0 and as many visible rows
        // as the list holds, meaning its end is in view.
        shadowOf(list).getOnScrollListener().onScroll(list, 0, list.getCount(), list.getCount());
        AppHarness.waitFor("page 2", () -> found(home).size() == 12);

        // Position 11 is the twelfth profile, user12; no row view is needed.
        list.performItemClick(null, 11, 11);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(ProfileDetails.class.getName(), intent.getComponent().getClassName());
        // The profile screen gets the username as the USER_USERNAME extra.
        assertEquals("user12", intent.getStringExtra("USER_USERNAME"));

        ((EditText) home.findViewById(R.id.et_search_username)).setText("nobody");
        home.findViewById(R.id.ibtn_search).performClick();
        TextView message = home.findViewById(R.id.tv_message);
        AppHarness.waitFor("no profiles", () -> "No profiles found".equals(message.getText().toString()));
    }

    @Test
    @Config(shadows = SearchMeetupsTest.DeviceGeocoder.class)
    public void filtersAndAPlaceOnTheMapNarrowTheSearchAndAreKeptAsTheLastSearch() throws Exception {
        // Gender and age are codes sent as they are: bob 1 and 13, carol and erin 2 and 8.
        someone("bob", "gender", "1", "age", "13");
        someone("carol", "gender", "2", "age", "8");
        someone("erin", "gender", "2", "age", "8");
        // Bob and Carol are placed close together; Erin is far to the south.
        Backend.setLocation("bob", "Leeds", 53.80, -1.55);
        Backend.setLocation("carol", "Leeds", 53.81, -1.56);
        Backend.setLocation("erin", "London", 51.51, -0.13);
        Home home = searchIn(AppHarness.startLoggedIn("alice"));
        // Everyone within 10 km of the default place (0, 0): nobody
        TextView message = home.findViewById(R.id.tv_message);
        AppHarness.waitFor("no profiles", () -> "No profiles found".equals(message.getText().toString()));

        // The refine menu item opens the filter controls used below.
        shadowOf(home).clickMenuItem(R.id.menu_refine);
        select(home, R.id.sp_filter_who, "ALL the girls!");
        select(home, R.id.sp_filter_distance, "Within 50kms");
        home.findViewById(R.id.btn_filter_change_location).performClick();
        Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
        LocationSelection map = AppHarness.launch(LocationSelection.class, pick);
        assertEquals(View.VISIBLE, map.findViewById(R.id.mv_map).getVisibility());
        ((MapView) map.findViewById(R.id.mv_map)).getMap().performMapClick(new LatLng(53.8, -1.55));
        map.findViewById(R.id.btn_save_location).performClick();
        // Saving a place finishes LocationSelection.
        assertTrue(map.isFinishing());
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, shadowOf(map).getResultIntent());
        // The name comes from the geocoder shadow, while the tapped point is 53.8, -1.55.
        assertEquals("Trafalgar Square, London", ((TextView) home.findViewById(R.id.tv_filter_location_name)).getText().toString());

        home.findViewById(R.id.btn_filter_search).performClick();
        // Within 50 km of the tapped point are bob and carol. The "girls" choice, sent as who "2",
        // keeps carol and drops bob (gender 1). Erin is female but far outside 50 km, so the
        // search uses the tapped coordinates, not the shown name.
        waitForFound(home, "carol");
        // The server returns the filters as they were sent, so who and distance come back as the
        // strings "2" and "50".
        JSONObject last = new JSONObject(Backend.call(AppUtils.getSessionId(home), "getLastProfileSearch")).getJSONObject("data");
        assertEquals("2", last.getString("who"));
        assertEquals("50", last.getString("distance"));

        // The last search as the server keeps it (here made on another phone) is what a new search screen starts from
        Backend.call(AppUtils.getSessionId(home), "searchProfiles", "data", last.put("who", "8").toString());
        // Only who changes, to "8", while distance and place stay. The fresh screen therefore
        // finds bob, the male within 50 km, and shows the matching spinner label.
        searchIn(home);
        waitForFound(home, "bob");
        assertEquals("ALL the guys!", ((Spinner) home.findViewById(R.id.sp_filter_who)).getSelectedItem());
    }

    @Test
    public void aNewSearchLoadsItsNextPageToo() {
        for (int i = 1; i <= 12; i++) {
            someone(String.format("user%02d", i));
        }
        Home home = searchIn(AppHarness.startLoggedIn("alice"));
        ListView list = home.findViewById(R.id.lv_profiles);
        // The second round runs a new search after a second page was loaded; it must start from
        // page one again and still page on scroll.
        for (int search = 0; search < 2; search++) {
            home.findViewById(R.id.ibtn_search).performClick();
            AppHarness.waitFor("page 1", () -> found(home).size() == 10);
            shadowOf(list).getOnScrollListener().onScroll(list, 0, list.getCount(), list.getCount());
            AppHarness.waitFor("page 2", () -> found(home).size() == 12);
        }
    }

    @Test
    public void theOptionListsStoredOnThePhoneServeWhenTheServerIsDown() {
        someone("bob");
        Home home = searchIn(AppHarness.startLoggedIn("alice"));
        waitForFound(home, "bob");
        // Waits until the "upcoming" answer is cached, so the logout in switchUser has a cached
        // answer to drop.
        AppHarness.waitFor("the feed", () -> AppHarness.app().getMessageStore().getCacheByType("upcoming") != null);
        // Logging out drops the cached answers; the option lists stay stored
        Home again = MeetupStoryTest.switchUser(home, "alice");
        // The backend goes down only after the new login, so the new screen's requests fail.
        Backend.setDown(true);
        searchIn(again);
        TextView message = again.findViewById(R.id.tv_message);
        // The awaited message is the search's error, so the screen got as far as searching with
        // its option lists from the phone.
        AppHarness.waitFor("the search's error", () -> "There was a problem contacting the server, please try again".equals(message.getText().toString()));
    }
}
