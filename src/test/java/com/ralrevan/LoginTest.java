/*
 * Checks the login flow under Robolectric against the local test server that AppHarness starts
 * before each test. One test logs alice in and reads her username back from the application's user
 * session and from AppUtils. The others start the app, move on to the Login screen, and then
 * either give that page a session cookie or take the network away. Each checks the toast, the web
 * view's visibility and that the screen stays open.
 */
package com.ralrevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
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
public class LoginTest {

    @Before
    public void setUp() {
        // Every test here needs the server running before it creates sessions or opens screens.
        AppHarness.startServer();
    }

    @Test
    public void logInKeepsTheAccountAndOpensHome() {
        Home home = AppHarness.startLoggedIn("alice");
        // The username is read from two places, the application's user session for the Home screen
        // and AppUtils, and both must agree.
        assertEquals("alice", AppHarness.app().getUserSession().getAccount(home).getUsername());
        assertEquals("alice", AppUtils.getUser(home).getUsername());
    }

    /** Lets the login page start with the given cookie for the page's own address. */
    private Login pageStartsWithCookie(String cookie) {
        Login login = AppHarness.next(AppHarness.startApp(), Login.class);
        AppHarness.pageStartsWithCookie(login, cookie);
        return login;
    }

    @Test
    public void aCookieWithoutValueShowsThePageAgain() {
        // The cookie has a name but nothing after the equals sign; the page stays visible and open
        // so the user can try again.
        Login login = pageStartsWithCookie("ext_session=");
        assertEquals(View.VISIBLE, login.findViewById(R.id.wv_login).getVisibility());
        assertEquals("Failed to login, please try again", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
    }

    @Test
    public void aSessionThatIsNotSignedInIsAccountNotFound() {
        String sid = Backend.loginCookie("bob", "secret", "bobs-phone");
        // Disconnecting first means the cookie carries a real session id that is no longer signed
        // in.
        Backend.call(sid, "disconnect");
        Login login = pageStartsWithCookie("ext_session=" + sid);
        // Unlike the empty-cookie case, this answer comes back later, so the toast is waited for
        // rather than asserted at once.
        AppHarness.waitFor("the answer", () -> "Account not found".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
    }

    @Test
    public void withNoConnectionThePageIsHidden() {
        Context app = AppHarness.app();
        // A null active network must be set before startApp, so the Login screen finds no
        // connection when it is created.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Login login = AppHarness.next(AppHarness.startApp(), Login.class);
        assertEquals(View.GONE, login.findViewById(R.id.wv_login).getVisibility());
        TextView message = login.findViewById(R.id.tv_message);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals("The device has no valid internet connection, please connect and retry", message.getText().toString());
    }
}
