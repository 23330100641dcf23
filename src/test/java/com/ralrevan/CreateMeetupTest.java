/*
 * Drives the meetup creation screen end to end under Robolectric against the harness's server.
 * Alice, logged in on Home, opens an empty meetup search and then CreateEntity from the menu,
 * fills in its fields, picks a picture through a stubbed content picker and submits. The test
 * checks the stored meetup through a direct Backend call. It then reruns the search and opens the
 * upcoming feed, expecting the new title in the first row of each. The search view is looked up
 * before the create screen opens and reused after it finishes, so its second search covers the
 * meetup created in between.
 */
package com.ralrevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrevan.core.AppUtils;
import com.ralrevan.fragments.SearchMeetups;
import com.ralrevan.server.Backend;
import com.ralrevan.views.CreateEntity;
import com.ralrevan.views.Home;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CreateMeetupTest {

    /**
     * The server starts before any screen, so the startup calls have something to answer; touch
     * mode is switched on before any activity is built.
     */
    @Before
    public void setUp() {
        AppHarness.startServer();
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
    }

    /**
     * Replaces the text of the view with that id on the given screen; the id must name an
     * EditText, or the cast throws.
     */
    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** The first row's title of a list of meetups, once it shows. */
    private static String firstTitle(ListView list) {
        // Rows become children only once the shadow populates them, so each poll does that first,
        // then needs row 0 to exist and to hold a title view; after the wait, the cast and text
        // read below can rely on both.
        AppHarness.waitFor("a meetup in the list", () -> {
            shadowOf(list).populateItems();
            return list.getChildCount() > 0 && list.getChildAt(0).findViewById(R.id.tv_title) != null;
        });
        return ((TextView) list.getChildAt(0).findViewById(R.id.tv_title)).getText().toString();
    }

    @Test
    public void aNewMeetupWithAPictureShowsInSearchAndTheFeed() throws IOException {
        Home home = AppHarness.startLoggedIn("alice");
        // Putting SearchMeetups in the main container under tag "meetups" gives Home a search
        // panel to rerun later; a visible tv_message means that panel has rendered with no results
        // yet.
        home.getSupportFragmentManager().beginTransaction().replace(R.id.fl_main_nav, new SearchMeetups(), "meetups").commit();
        View search = home.findViewById(R.id.dl_filters_nav);
        AppHarness.waitFor("the empty search", () -> search.findViewById(R.id.tv_message).getVisibility() == View.VISIBLE);

        // The add-meetup menu item starts CreateEntity, and AppHarness.next returns the activity
        // Home started, as that type.
        shadowOf(home).clickMenuItem(R.id.menu_add_meetup);
        CreateEntity create = AppHarness.next(home, CreateEntity.class);
        assertEquals("New meetup", create.getTitle().toString());
        type(create, R.id.et_create_meetup_name, "Night walk");
        type(create, R.id.et_create_meetup_date, "2099-09-09");
        type(create, R.id.et_create_meetup_time, "21:30");
        type(create, R.id.et_create_meetup_location, "Old town");
        type(create, R.id.et_create_meetup_about, "Torches welcome");
        ((CheckBox) create.findViewById(R.id.cb_create_meetup_map)).setChecked(true);

        // The bytes only need to exist as a file in the app's cache, so the picker result below
        // points at something real; the screen is expected to show its name, walk.png.
        File picture = new File(create.getCacheDir(), "walk.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 1, 2, 3});
        }
        // The picture button starts an ACTION_GET_CONTENT request that nothing answers here, so
        // receiveResult returns RESULT_OK with the file's Uri, as a picker would.
        create.findViewById(R.id.btn_create_meetup_picture).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(create).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        shadowOf(create).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        TextView chosen = create.findViewById(R.id.tv_create_meetup_picture);
        AppHarness.waitFor("the chosen picture", () -> "walk.png".equals(chosen.getText().toString()));

        // Submitting is complete once the create screen finishes and shows its toast; the meetup
        // is then fetched by slug night-walk and must have type 1 with the map box checked, date
        // and time joined into one datetime, and an image under media/m1-.
        create.findViewById(R.id.btn_create_submit).performClick();
        AppHarness.waitFor("the meetup to be created", () -> create.isFinishing());
        assertEquals("Meetup created", ShadowToast.getTextOfLatestToast());
        String meetup = Backend.call(AppUtils.getSessionId(home), "getMeetup", "meetup", "night-walk");
        assertTrue(meetup, meetup.contains("\"type\":1") && meetup.contains("\"datetime\":\"2099-09-09 21:30\"")
                && meetup.contains("\"images\":[{\"url\":\"media/m1-"));

        // Rerunning the search on the same panel must list the new meetup first; drawer entry 0
        // then returns to the home feed, whose upcoming list must show it too.
        search.findViewById(R.id.ibtn_search).performClick();
        assertEquals("Night walk", firstTitle(search.findViewById(R.id.lv_meetups)));
        ((ListView) home.findViewById(R.id.lv_main_nav)).performItemClick(null, 0, 0);
        assertEquals("Night walk", firstTitle(home.findViewById(R.id.lv_upcoming)));
    }
}
