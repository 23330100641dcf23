/*
 * Robolectric tests of account life: logging out through Settings clears the device and ends the
 * server session, a session the server ended sends the user back to Login, and a new account sees
 * Welcome on its first login only. Each test starts from an emptied server, and the helpers wait
 * through AppHarness.waitFor on the app's asynchronous calls instead of expecting them to be done
 * when a click returns.
 */
package com.ralrevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrevan.core.AppUtils;
import com.ralrevan.server.Backend;
import com.ralrevan.views.Home;
import com.ralrevan.views.Login;
import com.ralrevan.views.Notifications;
import com.ralrevan.views.SettingsCategories;
import com.ralrevan.views.Welcome;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Log out, a session the server ended, and the welcome of a new account. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Before
    public void setUp() {
        // Runs before each test, so no account or session carries over between tests.
        AppHarness.startServer();
    }

    /** Waits for the app to open Login (as a new task, from the application) and shows it. */
    static Login loginShown() {
        // Peeking waits without taking the intent; the get below then removes it, so later checks
        // see only later starts.
        AppHarness.waitFor("the login page", () -> shadowOf(AppHarness.app()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(AppHarness.app()).getNextStartedActivity();
        assertEquals(Login.class.getName(), intent.getComponent().getClassName());
        return AppHarness.launch(Login.class, intent);
    }

    /** Waits until Home's start-up calls have been answered (the navigation and the feed). */
    private static void started(Home home) {
        // The navigation adapter and the cached "upcoming" entries are set by different start-up
        // answers, so both must be present before the test goes on.
        AppHarness.waitFor("the start-up", () -> ((ListView) home.findViewById(R.id.lv_main_nav)).getAdapter() != null
                && AppHarness.app().getMessageStore().getCacheByType("upcoming") != null);
    }

    /** Logs out through Settings and its confirmation. */
    private static Login logOut(Home home) {
        started(home);
        SettingsCategories settings = SettingsTest.openSettings(home);
        settings.findViewById(R.id.rl_settings_logout).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to log out?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return loginShown();
    }

    /** The device holds no session, account or user data. */
    private static void assertSignedOut() {
        // A cleared session id and uid read back as empty strings, the user and account as null.
        assertEquals("", AppUtils.getSessionId(AppHarness.app()));
        assertNull(AppUtils.getUser(AppHarness.app()));
        assertNull(AppHarness.app().getUserSession().getAccount(AppHarness.app()));
        assertEquals("", AppUtils.getUserUid(AppHarness.app()));
    }

    @Test
    public void logOutEndsTheSessionAndClearsTheDevice() {
        Home home = AppHarness.startLoggedIn("alice");
        // Taken before logging out, since the device's copy is cleared afterwards.
        String sid = AppUtils.getSessionId(home);
        logOut(home);
        assertSignedOut();
        // Asking the server with the old session id and getting loggedIn false shows the session
        // ended on the server too, not only on the device.
        assertTrue(Backend.call(sid, "getMyNotifications").contains("\"loggedIn\":false"));
    }

    @Test
    public void aSessionTheServerEndedLogsOut() {
        Home home = AppHarness.startLoggedIn("alice");
        started(home);
        // Ends the session on the server while the app still holds its id, so the next request the
        // app makes uses an ended session.
        Backend.call(AppUtils.getSessionId(home), "disconnect");
        shadowOf(home).clickMenuItem(R.id.notifications);
        // Notifications makes a request on open, and its answer for the ended session is what
        // leads to Login.
        AppHarness.next(home, Notifications.class);
        loginShown();
        assertSignedOut();
    }

    @Test
    public void aNewAccountIsWelcomedOnce() {
        Login login = AppHarness.next(AppHarness.startApp(), Login.class);
        AppHarness.signInOnPage(login, "dora", "secret");
        AppHarness.waitFor("login to finish", () -> login.isFinishing());
        // The first login of a new account opens Welcome rather than Home.
        Welcome welcome = AppHarness.next(login, Welcome.class);
        assertEquals("Welcome, dora!", ((TextView) welcome.findViewById(R.id.tv_welcome_title)).getText().toString());
        welcome.findViewById(R.id.btn_welcome_continue).performClick();
        AppHarness.waitFor("the welcome to end", () -> welcome.isFinishing());
        Home home = AppHarness.next(welcome, Home.class);

        // After logging out and in again, next with Home fails if Welcome were started, which
        // shows the welcome appears only once.
        Login again = logOut(home);
        AppHarness.signInOnPage(again, "dora", "secret");
        AppHarness.waitFor("login to finish", () -> again.isFinishing());
        AppHarness.ready(AppHarness.next(again, Home.class));
    }
}
