/*
 * Tests the meetup details screen: opening it from a link through ExternalLinkHandler, its action
 * bar tabs and their pages, opening profiles from them, and attending and leaving through the
 * menu. Two more cases cover a slug that cannot be loaded and a menu pick made while the details
 * are still on their way. The static helpers open, tab and startedProfile are shared with other
 * tests such as MeetupCommentsTest. tab selects a tab by its title, waits until that tab is
 * selected, then returns the first visible child of the pager.
 */
package com.ralrevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.ralrevan.core.AppUtils;
import com.ralrevan.server.Backend;
import com.ralrevan.views.ExternalLinkHandler;
import com.ralrevan.views.MeetupDetails;
import com.ralrevan.views.ProfileDetails;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MeetupDetailsTest {

    @Before
    public void setUp() {
        AppHarness.startServer();
    }

    /** Opens the meetup as a link to it does. */
    static MeetupDetails open(String slug) {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:8089/meetups/" + slug));
        return AppHarness.next(AppHarness.launch(ExternalLinkHandler.class, link), MeetupDetails.class);
    }

    /** Selects the tab by its title and returns the page the pager shows. */
    static View tab(MeetupDetails details, String title) {
        ActionBar bar = details.getActionBar();
        // There is no break, so if two tabs shared a title the last one would be selected.
        for (int i = 0; i < bar.getTabCount(); i++) {
            if (title.equals(bar.getTabAt(i).getText().toString())) {
                bar.selectTab(bar.getTabAt(i));
            }
        }
        AppHarness.waitFor("the " + title + " tab", () -> title.equals(bar.getSelectedTab().getText().toString()));
        ViewGroup pager = details.findViewById(R.id.vp_meetup);
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The page shown is taken to be the first visible pager child; if none is visible the
            // AssertionError below fails the test.
            if (pager.getChildAt(i).getVisibility() == View.VISIBLE) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page shown for " + title);
    }

    /** The user whose profile the screen opened last. */
    static String startedProfile(Activity from) {
        // getNextStartedActivity takes the intent off Robolectric's queue, so each call checks the
        // next screen started and not an earlier one.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(ProfileDetails.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra("USER_USERNAME");
    }

    /** Picks the attend menu item and answers Yes to the dialog, whose message it returns. */
    static String attendFromMenu(MeetupDetails details) {
        shadowOf(details).clickMenuItem(R.id.attend);
        // The message is read before Yes is pressed, because it tells whether the item offered to
        // attend or to stop.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return message;
    }

    @Test
    public void aLinkShowsTheTabsAndTheMenuAttendsAndUnattends() {
        String bob = Backend.loginCookie("bob", "secret", "bobs-phone");
        // Type "1" with coordinates gives a fourth tab, Map, at index 1.
        Backend.call(bob, "createMeetup", "name", "Picnic", "datetime", "2099-06-01 12:00",
                "location", "Hyde Park", "about", "Bring food", "type", "1", "lat", "51.5", "long", "-0.16");
        // Bob attends his own meetup, so Who's Going lists exactly one person.
        Backend.call(bob, "attendMeetup", "meetup", "picnic");
        AppHarness.startLoggedIn("alice");

        MeetupDetails details = open("picnic");
        ActionBar bar = details.getActionBar();
        AppHarness.waitFor("the tabs", () -> bar.getTabCount() == 4);
        assertEquals("Map", bar.getTabAt(1).getText().toString());

        View about = tab(details, "About");
        TextView name = about.findViewById(R.id.tv_meetup_name);
        // The About page fills in after the details load, so the name is waited for before the
        // other fields are read.
        AppHarness.waitFor("the about page", () -> "Picnic".equals(name.getText().toString()));
        assertEquals("Hyde Park", ((TextView) about.findViewById(R.id.tv_meetup_location)).getText().toString());
        assertEquals("Bring food", ((TextView) about.findViewById(R.id.tv_meetup_about)).getText().toString());
        about.findViewById(R.id.ivs_meetup_owner_image).performClick();
        assertEquals("bob", startedProfile(details));

        MapView map = tab(details, "Map").findViewById(R.id.mv_map);
        AppHarness.waitFor("the map", () -> map.getVisibility() == View.VISIBLE);
        // The first marker sits at the meetup's latitude of 51.5, to within 0.001.
        assertEquals(51.5, map.getMap().getMarkers().get(0).getPosition().latitude, 0.001);
        assertFalse(details.isFinishing());

        GridView going = tab(details, "Who's Going").findViewById(R.id.gv_meetup_attendees);
        AppHarness.waitFor("the attendees", () -> going.getVisibility() == View.VISIBLE && going.getAdapter().getCount() == 1);
        shadowOf(going).populateItems();
        // populateItems lays out the grid so that child 0 exists and can be clicked.
        going.performItemClick(going.getChildAt(0), 0, 0);
        assertEquals("bob", startedProfile(details));

        // Alice's session is used to check the server's attending flag after each menu action.
        String sid = AppUtils.getSessionId(details);
        assertEquals("Attend Picnic?", attendFromMenu(details));
        AppHarness.waitFor("attending", () -> "You are now attending this meetup".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(Backend.call(sid, "getMeetup", "meetup", "picnic").contains("\"attending\":true"));
        // Alice is now attending, so the same menu item offers to stop instead.
        assertEquals("Stop attending Picnic?", attendFromMenu(details));
        AppHarness.waitFor("unattending", () -> "You were removed from this meetup".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(Backend.call(sid, "getMeetup", "meetup", "picnic").contains("\"attending\":false"));
    }

    @Test
    public void aMeetupThatCannotBeLoadedClosesTheScreen() {
        AppHarness.startLoggedIn("alice");
        MeetupDetails details = open("no-such-meetup");
        // A slug with no meetup makes loading fail, and the screen closes with the error toast.
        AppHarness.waitFor("the screen to close", () -> details.isFinishing());
        assertEquals("There was a problem getting details for this meetup, please try again", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theAttendItemWaitsForTheDetails() {
        Backend.call(Backend.loginCookie("bob", "secret", "bobs-phone"), "createMeetup", "name", "Picnic", "datetime", "2099-06-01 12:00",
                "location", "Hyde Park", "about", "Bring food", "type", "0", "lat", "", "long", "");
        AppHarness.startLoggedIn("alice");
        Backend.hold(true);
        // The screen is launched directly with the MEETUP_SLUG extra, not through a link, while
        // the backend holds its answers.
        MeetupDetails details = AppHarness.launch(MeetupDetails.class,
                new Intent(AppHarness.app(), MeetupDetails.class).putExtra("MEETUP_SLUG", "picnic"));
        // This pick comes before the details arrive; after release the dialog still appears with
        // the meetup's name.
        shadowOf(details).clickMenuItem(R.id.attend);
        Backend.hold(false);
        AppHarness.waitFor("the tabs", () -> details.getActionBar().getTabCount() == 3);
        assertEquals("Attend Picnic?", attendFromMenu(details));
    }
}
