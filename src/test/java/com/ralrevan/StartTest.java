/*
 * Checks that starting the app with no signed-in account goes from Home straight on to Login,
 * whose web page loads with the device id in its address.
 */
package com.ralrevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import com.ralrevan.views.Home;
import com.ralrevan.views.Login;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        AppHarness.startServer();
    }

    @Test
    public void startWithNoAccountShowsLoginLoadingItsPage() {
        Home home = AppHarness.startApp();
        // With no account, Home must already be finishing by the time startApp returns, having
        // started Login.
        assertTrue(home.isFinishing());
        Login login = AppHarness.next(home, Login.class);
        WebView page = login.findViewById(R.id.wv_login);
        assertEquals(View.VISIBLE, page.getVisibility());
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("device_id="));
    }
}
