/*
 * Drives the subscription screen in several ways against the local Backend server: from the
 * settings menu, from an external subscriptions link, and opened directly with a payment type
 * extra. The store tests use InAppBillingService's static paid flag to decide whether a purchase
 * succeeds, then read the result from the toast and from BillingManager's stored flags. The
 * card-payment test walks through the plan, feature and duration dialogs. It then asks the server
 * for the account to show that nothing was charged.
 */
package com.ralrevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.ralrevan.core.AppUtils;
import com.ralrevan.core.BillingManager;
import com.ralrevan.server.Backend;
import com.ralrevan.views.ExternalLinkHandler;
import com.ralrevan.views.SettingsCategories;
import com.ralrevan.views.SettingsSubscription;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {

    @Before
    public void setUp() {
        AppHarness.startServer();
    }

    @After
    public void tearDown() {
        // setPaid is static, so it outlives a test; resetting it here keeps
        // aPaidPurchaseReachesTheScreen from making later purchases paid.
        InAppBillingService.setPaid(false);
    }

    /** Starts the screen as a host would for the other kinds of payment (no code of the app does). */
    private static SettingsSubscription openWithType(int type) {
        // The int extra named type picks the payment kind; these tests use 2 for store purchases
        // and 3 for card plans.
        Intent intent = new Intent(AppHarness.app(), SettingsSubscription.class).putExtra("type", type);
        return AppHarness.launch(SettingsSubscription.class, intent);
    }

    /** What the subscription site serves for the path and query the browser loaded (the site's part). */
    private static String page(String url) throws Exception {
        Uri uri = Uri.parse(url);
        // Only the path and query are kept, so an address on chatsite.example is answered by the
        // local Backend on Backend.PORT instead.
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + Backend.PORT
                + uri.getPath() + "?" + uri.getQuery()).openConnection();
        try (InputStream in = conn.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void manageMySubscriptionLoadsTheSubscriptionPage() throws Exception {
        SettingsCategories settings = SettingsTest.openSettings(AppHarness.startLoggedIn("alice"));
        settings.findViewById(R.id.tv_settings_manage_my_subscription).performClick();
        SettingsSubscription screen = AppHarness.next(settings, SettingsSubscription.class);

        WebView web = screen.findViewById(R.id.wv_subscription);
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals(View.VISIBLE, web.getVisibility());
        // The whole address is compared, so the order of mobile, ext_session and device_id in the
        // query matters too.
        assertEquals("https://chatsite.example/subscriptions?mobile=1&ext_session=" + AppUtils.getSessionId(screen)
                + "&device_id=" + AppUtils.getDeviceUniqueId(screen), url);
        // The cookie has to reach the page both ways: as an extra header on the load and in the
        // CookieManager for the site.
        assertEquals(Collections.singletonMap("Cookie", "in_container=1"), shadowOf(web).getLastAdditionalHttpHeaders());
        assertEquals("in_container=1", CookieManager.getInstance().getCookie("https://chatsite.example"));
        assertTrue(page(url).contains("alice: no subscription"));
    }

    @Test
    public void aSubscriptionsLinkOpensThePageAndWithoutAConnectionItsTextShows() {
        AppHarness.startLoggedIn("alice");
        // A null active network makes the device look offline, so the screen shows its message
        // instead of the page.
        shadowOf((ConnectivityManager) AppHarness.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ExternalLinkHandler link = AppHarness.launch(ExternalLinkHandler.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:8089/subscriptions")));
        SettingsSubscription screen = AppHarness.next(link, SettingsSubscription.class);

        TextView message = screen.findViewById(R.id.tv_message);
        // Offline, the web view is hidden outright and the text view takes its place.
        assertEquals(View.GONE, screen.findViewById(R.id.wv_subscription).getVisibility());
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals("The device has no valid internet connection, please connect and retry", message.getText().toString());
    }

    @Test
    public void anInAppPurchaseEndsUnpaid() {
        AppHarness.startLoggedIn("alice");
        SettingsSubscription screen = openWithType(2);
        Button item = screen.findViewById(R.id.btn_item);
        // The buttons stay disabled until the products arrive; waitFor polls until the item button
        // is enabled.
        AppHarness.waitFor("the products", item::isEnabled);

        item.performClick();
        AppHarness.waitFor("the store's answer", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("There was a problem with your purchase, please try again\nReason: The purchase was not paid",
                ShadowToast.getTextOfLatestToast());
        // After a refused purchase, the flag stored under "1" must still be false.
        assertFalse(BillingManager.getBoolean(screen, "1"));
        screen.findViewById(R.id.btn_subscription_1).performClick();
        // The second refusal is the second toast, so waiting on the toast count tells it apart
        // from the first.
        AppHarness.waitFor("the store's answer", () -> ShadowToast.shownToastCount() == 2);
        assertEquals("There was a problem with your purchase, please try again\nReason: The purchase was not paid",
                ShadowToast.getTextOfLatestToast());
        assertFalse(BillingManager.getBoolean(screen, "2"));
    }

    @Test
    public void aPaidPurchaseReachesTheScreen() {
        AppHarness.startLoggedIn("alice");
        InAppBillingService.setPaid(true);
        SettingsSubscription screen = openWithType(2);
        Button subscription = screen.findViewById(R.id.btn_subscription_2);
        AppHarness.waitFor("the products", subscription::isEnabled);

        subscription.performClick();
        AppHarness.waitFor("the purchase", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Subscription 2 successful", ShadowToast.getTextOfLatestToast());
        // A paid subscription 2 sets the flag under "3", while the flag under "1" stays false.
        assertTrue(BillingManager.getBoolean(screen, "3"));
        assertFalse(BillingManager.getBoolean(screen, "1"));
    }

    @Test
    public void cardPaymentPlansShowTheirFeaturesAndDurationsAndChargeNothing() throws Exception {
        // The session id is taken for the same device id the app uses, so the account can be read
        // back afterwards.
        String sid = Backend.loginCookie("alice", "secret", AppUtils.getDeviceUniqueId(AppHarness.app()));
        AppHarness.startLoggedIn("alice");
        SettingsSubscription screen = openWithType(3);
        ViewGroup plans = screen.findViewById(R.id.ll_subscription_buttons_container);
        // The plans are added as buttons when they arrive; exactly two are expected.
        AppHarness.waitFor("the plans", () -> plans.getChildCount() == 2);
        assertEquals("Basic", ((Button) plans.getChildAt(0)).getText().toString());

        plans.getChildAt(0).performClick();
        AlertDialog features = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Basic", shadowOf(features).getTitle().toString());
        ViewGroup rows = features.findViewById(R.id.ll_container);
        List<String> ticked = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            // getCreatedFromResId tells which drawable the status icon was made from, since the
            // drawable itself cannot be compared.
            int icon = shadowOf(((ImageView) row.findViewById(R.id.iv_feature_status)).getDrawable()).getCreatedFromResId();
            // Each row becomes its description plus " +" for the tick icon and " -" for any other.
            ticked.add(((TextView) row.findViewById(R.id.tv_feature_description)).getText() + (icon == R.drawable.icon_tick ? " +" : " -"));
        }
        assertEquals(Arrays.asList("Chat colours +", "Any chat colour -", "No adverts +", "See who viewed you -"), ticked);

        features.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the posted work that opens the next dialog.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog durations = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Select subscription length", shadowOf(durations).getTitle().toString());
        ListView list = durations.getListView();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            items.add(list.getAdapter().getItem(i).toString());
        }
        assertEquals(Arrays.asList("Just 1 Month - $2.99", "Every Month - $1.99", "1 Year - $19.99"), items);
        // Position 2 is the third item, "1 Year - $19.99".
        list.performItemClick(null, 2, 2);
        durations.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Confirming a duration opens no further dialog, so the duration dialog is still the
        // latest one.
        assertSame(durations, ShadowAlertDialog.getLatestAlertDialog());
        // The server's account for alice shows no subscription and an empty type, so the card flow
        // charged nothing.
        JSONObject account = new JSONObject(Backend.call(sid, "doLogin")).getJSONObject("data");
        assertFalse(account.getBoolean("subscriber"));
        assertEquals("", account.getString("subscription_type"));
    }
}
