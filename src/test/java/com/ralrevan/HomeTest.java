/*
 * Tests Home: startup registering for push and showing the credits, the first screen chosen by the
 * home-screen setting, the drawer entries, opening on the chat tab, and back before the startup
 * call answers. The tests tell screens apart by fragment tag: "0" for the home feed, "1" for
 * PublicChat, "2" for Questions and "90" for Credits.
 */
package com.ralrevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrevan.core.AppUtils;
import com.ralrevan.core.SessionState;
import com.ralrevan.fragments.Credits;
import com.ralrevan.fragments.PublicChat;
import com.ralrevan.fragments.Questions;
import com.ralrevan.server.Backend;
import com.ralrevan.views.Home;
import com.ralrevan.views.SettingsCategories;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Before
    public void setUp() {
        AppHarness.startServer();
    }

    @Test
    public void startUpRegistersForPushAndShowsTheCredits() {
        // The session and a balance of 3 are set before Home starts, so the drawer reads 3 on
        // first load; a non-empty GCM token and gcmService show that push registration ran once
        // the drawer list has its adapter.
        Backend.loginCookie("alice", "secret", AppUtils.getDeviceUniqueId(AppHarness.app()));
        Backend.setCredits("alice", 3);
        Home home = AppHarness.startLoggedIn("alice");
        AppHarness.waitFor("the drawer", () -> home.findViewById(R.id.lv_main_nav) != null
                && ((ListView) home.findViewById(R.id.lv_main_nav)).getAdapter() != null);
        assertTrue(AppUtils.isNotEmpty(AppUtils.getGcmToken(home)));
        assertNotNull(AppHarness.app().gcmService);
        assertEquals("You have 3 credits", ((TextView) home.findViewById(R.id.tv_credits_text)).getText().toString());
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("0") instanceof com.ralrevan.fragments.Home);
    }

    @Test
    public void theHomeScreenSettingChoosesTheFirstScreen() {
        // "share" in pref_home_screen must make Home open on Questions under tag "2" instead of
        // the home feed.
        SessionState.setStringPreference(AppHarness.app(), "pref_home_screen", "share");
        Home home = AppHarness.startLoggedIn("alice");
        AppHarness.waitFor("the questions", () -> home.getSupportFragmentManager().findFragmentByTag("2") instanceof Questions);
    }

    @Test
    public void theDrawersEntriesOpenTheirScreens() {
        Home home = AppHarness.startLoggedIn("alice");
        AppHarness.waitFor("the drawer", () -> ((ListView) home.findViewById(R.id.lv_main_nav)).getAdapter() != null);
        ListView nav = home.findViewById(R.id.lv_main_nav);
        // Drawer position 1 opens PublicChat and 2 opens Questions, the credits line opens
        // Credits, 3 starts SettingsCategories as a new activity, and 4 finishes Home.
        nav.performItemClick(null, 1, 1);
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("1") instanceof PublicChat);
        nav.performItemClick(null, 2, 2);
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("2") instanceof Questions);
        home.findViewById(R.id.rl_credits_container).performClick();
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("90") instanceof Credits);
        AppHarness.waitFor("the credit offers", () -> ((android.view.ViewGroup) home.findViewById(R.id.ll_credits_options_container)).getChildCount() > 0);
        nav.performItemClick(null, 3, 3);
        assertEquals(SettingsCategories.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        nav.performItemClick(null, 4, 4);
        assertTrue(home.isFinishing());
    }

    @Test
    public void theChatNotificationsTabOpensTheChatOnce() {
        AppHarness.startLoggedIn("alice");
        // The TAB extra set to PUBLIC_CHAT opens PublicChat at once; after the room is ready,
        // drawer entry 0 must switch to the home feed, so the extra takes effect only at launch.
        Home home = AppHarness.ready(AppHarness.launch(Home.class, new Intent(AppHarness.app(), Home.class).putExtra("TAB", "PUBLIC_CHAT")));
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("1") instanceof PublicChat);
        ChatTest.waitForRoom(home);
        ((ListView) home.findViewById(R.id.lv_main_nav)).performItemClick(null, 0, 0);
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("0") instanceof com.ralrevan.fragments.Home);
    }

    @Test
    public void backBeforeTheStartUpCallAnswersClosesHome() {
        AppHarness.startLoggedIn("alice");
        // Holding the server keeps the startup call unanswered, so back is pressed while it is
        // pending and must finish Home; the hold is then released and ready awaited, so the late
        // answer arrives at a finishing activity.
        Backend.hold(true);
        Home home = AppHarness.launch(Home.class, new Intent(Intent.ACTION_MAIN));
        home.onBackPressed();
        assertTrue(home.isFinishing());
        Backend.hold(false);
        AppHarness.ready(home);
    }
}
