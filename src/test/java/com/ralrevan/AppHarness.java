package com.ralrevan;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ListView;

import com.ralrevan.core.AppUtils;
import com.ralrevan.server.Backend;
import com.ralrevan.views.Home;
import com.ralrevan.views.Login;
import com.ralrevan.views.PrivateConversations;
import com.ralrevan.views.PrivateMessages;
import com.ralrevan.views.Welcome;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.util.function.BooleanSupplier;

import org.jivesoftware.smack.InProcessChatServer;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * What the tests and the start share: the stand-in server, the OS's part (running started services,
 * launching started activities), the web login page's part, and waiting for the app's worker threads.
 */
public final class AppHarness {

    private AppHarness() {
    }

    static {
        // The device's CA store: Android offers the KeyStore type "AndroidCAStore", the JVM does not
        Provider.Service jks = Security.getProvider("SUN").getService("KeyStore", "JKS");
        // Registered once when the class loads, before any test asks for that store type. Its
        // keystores are the SUN provider's JKS ones.
        Security.addProvider(new Provider("AndroidCAStore", "1.0", "The device's CA store") {
            {
                putService(new Service(this, "KeyStore", "AndroidCAStore", jks.getClassName(), null, null) {
                    @Override
                    public Object newInstance(Object parameter) throws NoSuchAlgorithmException {
                        // Delegates to the JKS service, so each instance is a working keystore
                        // implementation.
                        return jks.newInstance(parameter);
                    }
                });
            }
        });
    }

    /** Starts the stand-in server once per JVM and empties it. */
    public static void startServer() {
        Backend.start();
        // Reset on every call so each test starts from an empty server, while start runs the
        // server once.
        Backend.reset();
        InProcessChatServer.reset();
    }

    public static RalreVan app() {
        return (RalreVan) RuntimeEnvironment.getApplication();
    }

    /** Runs the services the app started, as the OS would. */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() {
        Intent intent;
        // Loops until the queue is empty, so services started by a service run too.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            try {
                Class<?> cls = Class.forName(intent.getComponent().getClassName());
                if (IntentService.class.isAssignableFrom(cls)) {
                    // An IntentService runs its intent synchronously through handleIntent. Other
                    // services get create and one startCommand with flags 0 and start id 1.
                    Robolectric.buildIntentService((Class<IntentService>) cls, intent).create().handleIntent();
                } else {
                    Robolectric.buildService((Class<android.app.Service>) cls, intent).create().startCommand(0, 1);
                }
            } catch (ClassNotFoundException e) {
                // A started service whose class cannot be loaded fails the test.
                throw new AssertionError(e);
            }
        }
    }

    /** Idles the main looper and runs started services until the condition holds, for up to 20 s. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // 20000 ms. The time is checked after the condition, so the condition gets one last try
        // past the deadline before the test fails.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Idling runs what worker threads have posted to the main thread so far.
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            try {
                // The short sleep gives worker threads time to post before the next pass.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the toast, then forgets the toasts shown so far. */
    public static void waitForToast(String text) {
        waitFor(text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
        // Resetting lets a later wait for the same text see a new toast instead of this one.
        ShadowToast.reset();
    }

    /** Starts an activity as the launcher or the OS would, visible and resumed. */
    public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        // setup() creates, starts, post-creates and resumes the activity and makes it visible.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Launches the activity that the given one started last, or fails. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        // Takes the intent off the queue, so each started activity is launched at most once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(expected.getName())) {
            fail("Expected " + expected.getSimpleName() + " to be started, got " + intent);
        }
        return launch(expected, intent);
    }

    /**
     * Starts the app as the launcher does: the application first (Robolectric), then Home. As in a
     * new process, no message screen is left open from an earlier test.
     */
    public static Home startApp() {
        // These static fields would otherwise still hold screens from an earlier test in the same
        // JVM.
        PrivateMessages.instance = null;
        PrivateConversations.instance = null;
        // Runs the services started while the application was created, before Home opens.
        runStartedServices();
        return launch(Home.class, new Intent(Intent.ACTION_MAIN));
    }

    /** Does the web login page's part: signs the user in or up and lets the page start with its cookie. */
    public static void signInOnPage(Login login, String username, String password) {
        // The cookie is made for this user and this device's id, so the id must be the one the app
        // itself reads.
        pageStartsWithCookie(login, "ext_session=" + Backend.loginCookie(username, password, AppUtils.getDeviceUniqueId(app())));
    }

    /** Lets the login page start with the given cookie for the page's own address. */
    public static void pageStartsWithCookie(Login login, String cookie) {
        WebView page = login.findViewById(R.id.wv_login);
        String url = shadowOf(page).getLastLoadedUrl();
        CookieManager.getInstance().setCookie(url, cookie);
        // The cookie is set first, then the client's onPageStarted is called as a real page load
        // would call it.
        shadowOf(page).getWebViewClient().onPageStarted(page, url, null);
    }

    /** Starts the app with no account and logs the user in. */
    public static Home startLoggedIn(String username) {
        return logIn(next(startApp(), Login.class), username);
    }

    /**
     * Logs the user in through Login (and, for a new account, on through Welcome) and returns the
     * Home it opens.
     */
    public static Home logIn(Login login, String username) {
        signInOnPage(login, username, "secret");
        waitFor("login to finish", () -> login.isFinishing());
        // Peeking leaves the intent queued for the next call below.
        Intent intent = shadowOf(login).peekNextStartedActivity();
        if (intent != null && intent.getComponent().getClassName().equals(Welcome.class.getName())) {
            Welcome welcome = next(login, Welcome.class);
            welcome.findViewById(R.id.btn_welcome_continue).performClick();
            waitFor("the welcome to end", () -> welcome.isFinishing());
            return ready(next(welcome, Home.class));
        }
        return ready(next(login, Home.class));
    }

    /** Waits until Home has built its navigation, which it does once its start-up call answers. */
    public static Home ready(Home home) {
        // An adapter on the navigation list is the sign that the start-up call has answered.
        waitFor("the navigation", () -> ((ListView) home.findViewById(R.id.lv_main_nav)).getAdapter() != null);
        return home;
    }
}
