/*
 * Tests device verification when carol logs in on a phone other than the one she signed up on.
 * logInOnASecondPhone seeds the server, signs carol in through the Login page and returns the
 * TwoStepAuthentication screen that Home started. It also keeps Home in a field so tests can check
 * its feed afterwards. The tests then enter a password and check what happens. A correct one
 * closes the screen, empties the session's pending verification callbacks and lets Home fill its
 * feed. A wrong or empty one leaves the screen open with the callbacks still waiting.
 */
package com.ralrevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.TextView;

import com.ralrevan.server.Backend;
import com.ralrevan.views.Home;
import com.ralrevan.views.Login;
import com.ralrevan.views.TwoStepAuthentication;

import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Two-step verification of a device other than the one the account was made on. */
@RunWith(RobolectricTestRunner.class)
public class TwoStepTest {

    /**
     * Set by logInOnASecondPhone and read by the tests afterwards.
     */
    private Home home;

    @Before
    public void setUp() {
        AppHarness.startServer();
    }

    /**
     * carol signed up (and was welcomed) on her first phone, bob has a meetup coming; she logs in
     * on this phone, whose requests the server holds back for verification. Returns the
     * verification screen Home's parked start-up call opened.
     */
    private TwoStepAuthentication logInOnASecondPhone() {
        Backend.call(Backend.loginCookie("carol", "carols-pass", "carols-first-phone"), "saveWelcome");
        Backend.call(Backend.loginCookie("bob", "secret", "bobs-phone"), "createMeetup", "name", "Board games",
                "datetime", "2099-01-02 18:00", "location", "Library", "about", "Bring a game", "type", "0", "lat", "", "long", "");
        Login login = AppHarness.next(AppHarness.startApp(), Login.class);
        AppHarness.signInOnPage(login, "carol", "carols-pass");
        AppHarness.waitFor("login to finish", () -> login.isFinishing());
        home = AppHarness.next(login, Home.class);
        // peekNextStartedActivity does not consume the intent, so next can still take it
        // afterwards.
        AppHarness.waitFor("the verification screen", () -> shadowOf(home).peekNextStartedActivity() != null);
        TwoStepAuthentication verify = AppHarness.next(home, TwoStepAuthentication.class);
        // Once the verification screen is taken, Home has started nothing else.
        assertNull(shadowOf(home).getNextStartedActivity());
        return verify;
    }

    private static void enter(TwoStepAuthentication verify, String password) {
        ((EditText) verify.findViewById(R.id.et_two_step_password)).setText(password);
        verify.findViewById(R.id.btn_two_step_verify).performClick();
    }

    @Test
    public void theAccountsPasswordVerifiesTheDeviceAndTheParkedRequestsGoThrough() {
        TwoStepAuthentication verify = logInOnASecondPhone();
        // Home's start-up call is parked: no navigation, no feed
        assertNull(home.findViewById(R.id.lv_upcoming));

        enter(verify, "carols-pass");
        AppHarness.waitFor("the screen to close", () -> verify.isFinishing());
        // Bob's meetup appearing in Home's feed shows that the parked start-up call went through
        // after verification.
        assertEquals("Board games", ((TextView) HomeFeedTest.firstRow(home).findViewById(R.id.tv_title)).getText().toString());
        // Verification runs and clears every pending callback.
        assertTrue(AppHarness.app().getUserSession().getVerificationCallbacks().isEmpty());
    }

    @Test
    public void thePasswordGoesInTheBodyNotTheUrl() {
        TwoStepAuthentication verify = logInOnASecondPhone();
        enter(verify, "carols-pass");
        AppHarness.waitFor("the screen to close", () -> verify.isFinishing());
        // The app logs the address of each request it sends
        String sent = ShadowLog.getLogsForTag("doPost()").stream().map(item -> item.msg).collect(Collectors.joining("\n"));
        assertTrue(sent.contains("call=authenticateSession"));
        // The password must travel in the body, so no logged address may carry a password
        // parameter.
        assertFalse(sent.contains("password="));
        AppHarness.ready(home);
    }

    @Test
    public void aWrongOrEmptyPasswordKeepsTheScreen() {
        TwoStepAuthentication verify = logInOnASecondPhone();
        // An empty password is rejected locally, with no request sent, so its toast can be checked
        // at once.
        enter(verify, "");
        assertEquals("No password was given", ShadowToast.getTextOfLatestToast());
        enter(verify, "guess");
        // A wrong password needs a round trip to the server, so the test waits for its toast.
        AppHarness.waitFor("the error", () -> "The password was not accepted, please try again".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(verify.isFinishing());
        // After a rejected password the parked requests are still waiting.
        assertFalse(AppHarness.app().getUserSession().getVerificationCallbacks().isEmpty());
    }
}
