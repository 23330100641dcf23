/*
 * Checks the viewed-you list: bob and then carol fetch alice's profile through the server, and
 * alice opens the list from settings. When alice has the show_viewed feature, the list shows the
 * viewers newest first and a tap opens that viewer's profile. Without the feature, the upgrade
 * dialog appears and no screen opens.
 */
package com.ralrevan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrevan.core.AppUtils;
import com.ralrevan.server.Backend;
import com.ralrevan.views.ProfileDetails;
import com.ralrevan.views.SettingsCategories;
import com.ralrevan.views.ViewedYou;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ViewedYouTest {

    @Before
    public void setUp() {
        AppHarness.startServer();
    }

    /** bob, then carol, look at alice's profile from their phones. */
    private static void aliceIsViewed() {
        // alice logs in with the same device id the app uses for her session.
        Backend.loginCookie("alice", "secret", AppUtils.getDeviceUniqueId(AppHarness.app()));
        Backend.call(Backend.loginCookie("bob", "secret", "bobs-phone"), "getProfile", "username", "alice");
        Backend.call(Backend.loginCookie("carol", "secret", "carols-phone"), "getProfile", "username", "alice");
    }

    @Test
    public void subscribersSeeWhoViewedThemNewestFirst() {
        aliceIsViewed();
        Backend.grantFeature("alice", "show_viewed");
        SettingsCategories settings = SettingsTest.openSettings(AppHarness.startLoggedIn("alice"));
        settings.findViewById(R.id.rl_settings_viewed_you).performClick();
        ViewedYou viewed = AppHarness.next(settings, ViewedYou.class);
        ListView list = viewed.findViewById(R.id.lv_viewed_you);
        AppHarness.waitFor("the viewers", () -> {
            // Robolectric does not lay out ListView rows by itself; populateItems creates them on
            // each poll, until both viewers have arrived.
            shadowOf(list).populateItems();
            return list.getChildCount() == 2;
        });
        // carol viewed last, so she is the first row.
        assertEquals("carol", ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
        assertEquals("bob", ((TextView) list.getChildAt(1).findViewById(android.R.id.text1)).getText().toString());

        // Position 1 is bob's row, so his username must go to ProfileDetails.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent intent = shadowOf(viewed).getNextStartedActivity();
        assertEquals(ProfileDetails.class.getName(), intent.getComponent().getClassName());
        assertEquals("bob", intent.getStringExtra("USER_USERNAME"));
    }

    @Test
    public void othersAreOfferedAnUpgrade() {
        aliceIsViewed();
        SettingsCategories settings = SettingsTest.openSettings(AppHarness.startLoggedIn("alice"));
        settings.findViewById(R.id.rl_settings_viewed_you).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("This is a PRO subscription only feature, would you like to upgrade?", shadowOf(dialog).getMessage().toString());
        // Without the feature, the dialog replaces navigation and no activity is started.
        assertEquals(null, shadowOf(settings).getNextStartedActivity());
    }
}
