/*
 * Robolectric tests that drive the meetup search screen inside Home against a backend started
 * before each test, seed meetups through Backend calls and read back the titles the list shows. A
 * shadowed Geocoder answers every reverse lookup with the same two-line address, so any point
 * tapped on LocationSelection's map gets a known place name. Each test seeds its data first and
 * then calls openSearch, which sets the fields that results and searchByName read, so those
 * helpers fail on null fields if called before it.
 */
package com.ralrevan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.location.Address;
import android.location.Geocoder;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.ralrevan.core.AppUtils;
import com.ralrevan.fragments.SearchMeetups;
import com.ralrevan.server.Backend;
import com.ralrevan.views.Home;
import com.ralrevan.views.LocationSelection;
import com.ralrevan.views.MeetupDetails;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowInstrumentation;

/**
 * Every test in this class runs with the geocoder shadow below in place of the platform Geocoder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SearchMeetupsTest.DeviceGeocoder.class)
public class SearchMeetupsTest {

    /** The device's geocoder: every place on the map is Trafalgar Square, London. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * Reporting a geocoder as present lets code that checks isPresent go on to ask it for
         * addresses.
         */
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        /**
         * The coordinates and maxResults are ignored: every lookup returns this one UK address,
         * which the screens later show joined as "Trafalgar Square, London".
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.UK);
            address.setAddressLine(0, "Trafalgar Square");
            address.setAddressLine(1, "London");
            return Collections.singletonList(address);
        }
    }

    /**
     * Set by openSearch; home is also where picked locations are delivered back as activity
     * results.
     */
    private Home home;
    /**
     * The view the list and all filter controls are looked up under.
     */
    private View page;
    private ListView list;

    @Before
    public void setUp() {
        AppHarness.startServer();
    }

    /** Hosts the search in Home, where a screen of the app would put it. */
    private void openSearch() {
        // A phone's screen is in touch mode, so showing the list does not give it focus
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        home = AppHarness.startLoggedIn("alice");
        // The fragment goes into Home's main frame under the tag "meetups".
        home.getSupportFragmentManager().beginTransaction().replace(R.id.fl_main_nav, new SearchMeetups(), "meetups").commit();
        page = home.findViewById(R.id.dl_filters_nav);
        list = page.findViewById(R.id.lv_meetups);
    }

    /** The titles the list shows once the search has answered. */
    private List<String> results() {
        // && binds tighter than ||, so the wait ends once loading is gone and either the adapter
        // has rows or the message is visible; an empty answer ends it as well as a full one.
        AppHarness.waitFor("the results", () -> page.findViewById(R.id.pb_loading).getVisibility() == View.GONE
                && (list.getAdapter() != null && list.getAdapter().getCount() > 0 || page.findViewById(R.id.tv_message).getVisibility() == View.VISIBLE));
        // Lays out the list's child rows so getChildCount and getChildAt see them. Rows without a
        // title view are skipped.
        shadowOf(list).populateItems();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.tv_title);
            if (title != null) {
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }

    /**
     * An empty name is used before the filter steps so the name no longer narrows those searches.
     */
    private List<String> searchByName(String name) {
        ((EditText) page.findViewById(R.id.et_search_name)).setText(name);
        page.findViewById(R.id.ibtn_search).performClick();
        return results();
    }

    /**
     * The location text is the name plus " place" and the type is always "0". Coordinates go as
     * strings, and the paging test passes empty ones.
     */
    private static void create(String sid, String name, String datetime, String lat, String lng) {
        Backend.call(sid, "createMeetup", "name", name, "datetime", datetime, "location", name + " place",
                "about", "About " + name, "type", "0", "lat", lat, "long", lng);
    }

    @Test
    public void searchesByNameAndFiltersAndOpensAResult() {
        String bob = Backend.loginCookie("bob", "secret", "bobs-phone");
        create(bob, "Board games", "2099-03-01 18:00", "51.51", "-0.13");
        create(bob, "Beach volleyball", "2099-07-01 10:00", "50.82", "-0.14");
        create(bob, "Football", "2099-05-01 15:00", "53.48", "-2.24");
        // The only meetup dated in the past. It stays out of results until "show old" is checked.
        create(bob, "Old quiz", "2001-01-01 20:00", "51.50", "-0.12");
        // Alice's session uses the id AppUtils gives this device rather than a phone name like
        // Bob's, and her meetup is the one the "whose" filter later keeps.
        String alice = Backend.loginCookie("alice", "secret", AppUtils.getDeviceUniqueId(AppHarness.app()));
        create(alice, "Alice's tea", "2099-04-01 16:00", "51.52", "-0.10");
        openSearch();

        // The first answer is in date order: March, April, May, July. The 2001 quiz is absent.
        assertEquals(List.of("Board games", "Alice's tea", "Football", "Beach volleyball"), results());
        // The lowercase "beach" still matches "Beach volleyball".
        assertEquals(List.of("Beach volleyball"), searchByName("beach"));
        searchByName("nothing like this");
        TextView message = page.findViewById(R.id.tv_message);
        assertEquals("No meetups found", message.getText().toString());
        assertEquals(View.VISIBLE, message.getVisibility());
        searchByName("");

        // The location comes from the map, where the user taps London
        page.findViewById(R.id.btn_filter_change_location).performClick();
        // The change-location button starts LocationSelection for a result; the test launches that
        // intent itself.
        ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
        LocationSelection selection = AppHarness.launch(LocationSelection.class, pick.intent);
        assertEquals(View.VISIBLE, selection.findViewById(R.id.mv_map).getVisibility());
        ((MapView) selection.findViewById(R.id.mv_map)).getMap().performMapClick(new LatLng(51.507, -0.127));
        selection.findViewById(R.id.btn_save_location).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(selection).getResultCode());
        // Hands the selection's result intent back to Home, as the framework would on return.
        shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(selection).getResultIntent());
        assertEquals("Trafalgar Square, London", ((TextView) page.findViewById(R.id.tv_filter_location_name)).getText().toString());

        ((Spinner) page.findViewById(R.id.sp_filter_distance)).setSelection(3);
        ((Spinner) page.findViewById(R.id.sp_filter_sort)).setSelection(5);
        ((CheckBox) page.findViewById(R.id.cb_filter_show_old)).setChecked(true);
        // With the three filter spinners set and old meetups shown, the answer holds the three
        // meetups near the tapped point 51.507, -0.127, including the 2001 quiz. The two at
        // latitudes 53.48 and 50.82 drop out.
        page.findViewById(R.id.btn_filter_search).performClick();
        assertEquals(List.of("Old quiz", "Board games", "Alice's tea"), results());

        ((Spinner) page.findViewById(R.id.sp_filter_whose)).setSelection(1);
        // "Whose" position 1 leaves only the meetup Alice created.
        page.findViewById(R.id.btn_filter_search).performClick();
        assertEquals(List.of("Alice's tea"), results());

        // The first row opens MeetupDetails, whose three action bar tabs mark it as loaded.
        list.performItemClick(list.getChildAt(0), 0, 0);
        MeetupDetails details = AppHarness.next(home, MeetupDetails.class);
        AppHarness.waitFor("the meetup", () -> details.getActionBar().getTabCount() == 3);
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() {
        String bob = Backend.loginCookie("bob", "secret", "bobs-phone");
        // i runs from 10 to 21, so twelve meetups get two-digit days from January 10 to 21, all
        // without coordinates.
        for (int i = 10; i < 22; i++) {
            create(bob, "Meetup " + i, "2099-01-" + i + " 12:00", "", "");
        }
        openSearch();
        // For twelve meetups the adapter counts 11 after the first page and 13 after the second,
        // so these counts are not meetup counts.
        AppHarness.waitFor("the first page", () -> list.getAdapter().getCount() == 11);
        // Selecting position 10 brings the end of the first page into view, which asks for the
        // next page.
        list.setSelection(10);
        AppHarness.waitFor("the second page", () -> {
            // Rows are laid out again on each poll so the list sees its new end.
            shadowOf(list).populateItems();
            return list.getAdapter().getCount() == 13;
        });
        // Position 11 holds Meetup 21, the last one created, which came with the second page.
        assertEquals("Meetup 21", ((TextView) list.getAdapter().getView(11, null, list).findViewById(R.id.tv_title)).getText().toString());
    }

    @Test
    public void aSearchThatFailedDoesNotStopTheNextOne() {
        create(Backend.loginCookie("bob", "secret", "bobs-phone"), "Board games", "2099-03-01 18:00", "51.51", "-0.13");
        openSearch();
        assertEquals(List.of("Board games"), results());
        // With the backend down, the next search fails and shows the toast awaited below.
        Backend.setDown(true);
        page.findViewById(R.id.ibtn_search).performClick();
        AppHarness.waitForToast("There was a problem contacting the server, please try again");
        Backend.setDown(false);
        // Once the backend is back, a new search answers normally.
        assertEquals(List.of("Board games"), searchByName("board"));
    }
}
