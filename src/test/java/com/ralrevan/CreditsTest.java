/*
 * Tests the Credits screen reached from the drawer's credits line: the offers it lists, the offers
 * that open nothing and grant nothing, the in-app browser one offer opens, the screens other
 * offers switch to, and the error when loading fails. openCredits clicks the credits line and
 * indexes the offer rows by the tag on their inner container. The tests pass that map to go, which
 * presses a row's button. Credits are cross-checked against the server's own count, read from a
 * doLogin reply.
 */
package com.ralrevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.ralrevan.core.AppUtils;
import com.ralrevan.fragments.PublicChat;
import com.ralrevan.fragments.Questions;
import com.ralrevan.server.Backend;
import com.ralrevan.views.Home;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CreditsTest {

    @Before
    public void setUp() {
        AppHarness.startServer();
    }

    /** Opens Credits from the drawer's credits line and returns each offer's row by its type. */
    private static Map<String, View> openCredits(Home home) {
        // Rows are added to the container after the offers load, so the loop runs only once at
        // least one shows; the LinkedHashMap keeps on-screen order, which the names check relies
        // on, and two rows with the same tag would leave only the later one.
        home.findViewById(R.id.rl_credits_container).performClick();
        ViewGroup options = home.findViewById(R.id.ll_credits_options_container);
        AppHarness.waitFor("the credit offers", () -> options.getChildCount() > 0);
        Map<String, View> rows = new LinkedHashMap<>();
        for (int i = 0; i < options.getChildCount(); i++) {
            View row = options.getChildAt(i);
            rows.put((String) row.findViewById(R.id.ll_credits_option_container).getTag(), row);
        }
        return rows;
    }

    private static void go(Map<String, View> rows, String type) {
        // A type with no row makes rows.get return null, and the click then throws a
        // NullPointerException, failing the test.
        rows.get(type).findViewById(R.id.btn_go).performClick();
    }

    private static int creditsOnServer(String sid) throws Exception {
        // Reads data.credits from the server's doLogin reply for the session, so a test can
        // compare the screen's label with what the server holds.
        return new JSONObject(Backend.call(sid, "doLogin")).getJSONObject("data").getInt("credits");
    }

    @Test
    public void theOffersAreListedAndTheAdAndSurveyOffersRunWithoutGrantingCredits() throws Exception {
        // The session and a balance of 7 are set before Home starts, so the drawer label and the
        // server start from the same number; the names list below pins all ten offers in order.
        String sid = Backend.loginCookie("alice", "secret", AppUtils.getDeviceUniqueId(AppHarness.app()));
        Backend.setCredits("alice", 7);
        Home home = AppHarness.startLoggedIn("alice");
        Map<String, View> rows = openCredits(home);

        List<String> names = new ArrayList<>();
        for (View row : rows.values()) {
            names.add(((TextView) row.findViewById(R.id.tv_name)).getText().toString());
        }
        assertEquals(Arrays.asList("Offer wall", "Quick survey", "Watch a video", "Watch another video", "Video of the day",
                "Try a game", "Ask a question", "Comment", "Chat", "Survey wall"), names);
        // The peanut row shows a range, 50-1000, rather than a single amount.
        assertEquals("50-1000", ((TextView) rows.get("peanut").findViewById(R.id.tv_credits)).getText().toString());

        // Pressing the five ad offers and then pollfish must start no activity and leave the count
        // at 7 on screen and on the server; pollfish's toast about no surveys is awaited first, so
        // the checks run after its answer.
        for (String type : new String[] {"adgatemedia", "vungle", "adcolony", "appnext-videos", "chartboost"}) {
            go(rows, type);
        }
        go(rows, "pollfish");
        AppHarness.waitFor("Pollfish's answer", () -> "No Pollfish surveys available at this time, please try again later"
                .equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals("You have 7 credits", ((TextView) home.findViewById(R.id.tv_credits_text)).getText().toString());
        assertEquals(7, creditsOnServer(sid));
    }

    @Test
    public void thePeanutWallOpensInTheInAppBrowserWithBackForwardAndClose() throws Exception {
        String sid = Backend.loginCookie("alice", "secret", AppUtils.getDeviceUniqueId(AppHarness.app()));
        // Entry 6 of getCreditOptions is expected to be the peanut offer, as the type check
        // confirms; its unique value is appended to the landing URL that the in-app browser loads.
        JSONObject offer = new JSONObject(Backend.call(sid, "getCreditOptions")).getJSONArray("data").getJSONObject(6);
        Home home = AppHarness.startLoggedIn("alice");
        Map<String, View> rows = openCredits(home);
        go(rows, "peanut");

        View browser = home.findViewById(R.id.rl_webview_container);
        WebView web = home.findViewById(R.id.wv_main);
        View back = home.findViewById(R.id.btn_webview_back);
        View forward = home.findViewById(R.id.btn_webview_forward);
        String landing = shadowOf(web).getLastLoadedUrl();
        assertEquals(View.VISIBLE, browser.getVisibility());
        assertEquals("peanut", offer.getString("type"));
        assertFalse(offer.getString("unique").isEmpty());
        assertEquals("https://www.peanutlabs.com/userGreeting.php?userId=" + offer.getString("unique"), landing);
        // Neither arrow is enabled on the first page, before any history exists.
        assertFalse(back.isEnabled());
        assertFalse(forward.isEnabled());

        // The wall's part: its landing page, then two pages the user follows
        shadowOf(web).pushEntryToHistory(landing);
        // Finishing the landing page must clear the WebView's history, so the landing page itself
        // can't be gone back to.
        shadowOf(web).getWebViewClient().onPageFinished(web, landing);
        assertTrue(shadowOf(web).wasClearHistoryCalled());
        shadowOf(web).pushEntryToHistory("https://www.peanutlabs.com/survey/1");
        shadowOf(web).pushEntryToHistory("https://www.peanutlabs.com/survey/2");
        // After two more pages, with the second finished, back turns on and forward stays off; the
        // arrows are only rechecked when a page finishes, which is why each navigation is followed
        // by an onPageFinished call.
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://www.peanutlabs.com/survey/2");
        assertTrue(back.isEnabled());
        assertFalse(forward.isEnabled());

        // Going back reaches survey/1; with the landing page cleared, nothing lies further back,
        // so back turns off and forward on, and forward then returns to survey/2.
        back.performClick();
        shadowOf(web).getWebViewClient().onPageFinished(web, web.getOriginalUrl());
        assertEquals("https://www.peanutlabs.com/survey/1", web.getOriginalUrl());
        assertFalse(back.isEnabled());
        assertTrue(forward.isEnabled());
        forward.performClick();
        assertEquals("https://www.peanutlabs.com/survey/2", web.getOriginalUrl());

        // Closing loads about:blank and hides the whole browser container.
        home.findViewById(R.id.btn_webview_close).performClick();
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, browser.getVisibility());
    }

    @Test
    public void theTopicsCommentsAndChatOffersOpenTheirScreens() {
        Home home = AppHarness.startLoggedIn("alice");
        // Credits is reopened before each press, because the previous press switched the main
        // screen away from it; topics and comments both lead to Questions under tag "2", chat to
        // PublicChat under tag "1", and the test ends once the chat room is ready.
        go(openCredits(home), "topics");
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("2") instanceof Questions);
        go(openCredits(home), "comments");
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("2") instanceof Questions);
        go(openCredits(home), "chat");
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("1") instanceof PublicChat);
        ChatTest.waitForRoom(home);
    }

    @Test
    public void aFailedLoadShowsItsError() {
        Home home = AppHarness.startLoggedIn("alice");
        // Only the credits load fails, since the server goes down after Home has started; the
        // toast must carry the HTTP status line, and no offer rows may be added.
        Backend.setDown(true);
        home.findViewById(R.id.rl_credits_container).performClick();
        AppHarness.waitFor("the error", () -> ShadowToast.getTextOfLatestToast() != null);
        Backend.setDown(false);
        assertEquals("Server connection error: HTTP/1.1 503 Service Unavailable", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ViewGroup) home.findViewById(R.id.ll_credits_options_container)).getChildCount());
    }
}
