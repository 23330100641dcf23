/*
 * Wraps an in-app billing client and a server client-token request behind listener interfaces
 * driven from an Activity. The SetupListener constructor creates the billing client, and
 * queryInventory, launchPurchase and launchSubscription then use it; under the ClientTokenListener
 * constructor that client stays null, so those methods deliver onStart and nothing more. Billing
 * results are posted to the activity's UI thread before they reach a listener, and a successful
 * purchase triggers an inventory refresh before onPurchased is reported. The second constructor
 * asks the server API for a client token and stores it in preferences, and static helpers build an
 * AppConfig and wrap boolean preferences.
 */
package com.ralrevan.core;

import android.app.Activity;
import android.content.Context;

import com.ralrevan.RalreVan;
import com.ralrevan.api.ApiCallback;
import com.ralrevan.billing.util.BillingClient;
import com.ralrevan.billing.util.BillingResult;
import com.ralrevan.billing.util.Inventory;
import com.ralrevan.billing.util.PurchaseResult;
import com.ralrevan.billing.util.SkuDetails;

import java.util.ArrayList;

import org.json.JSONObject;

public class BillingManager {

    /**
     * Assigned only in the SetupListener constructor; each billing method checks it for null and
     * skips the billing call when it is unset.
     */
    BillingClient billingHelper;
    /**
     * Application context taken from the activity; the token constructor uses it as the target
     * when writing the client token preference.
     */
    Context context;
    /**
     * The cast requires the application object to be a RalreVan, otherwise construction fails with
     * ClassCastException.
     */
    RalreVan app;
    /**
     * Used to launch purchase flows and to post listener callbacks to the UI thread; when it is
     * null, the guarded callbacks below are skipped rather than delivered on another thread.
     */
    Activity activity;

    /**
     * Callers get onStart, then either onSetupFinished or onError once the billing client reports
     * its setup result, both on the UI thread.
     */
    public interface SetupListener {
        public void onStart();
        public void onSetupFinished(BillingClient client);
        public void onError(String message);
    }

    /**
     * onStart is posted first, then onInventoryLoaded or onError once the asynchronous query
     * returns, on the UI thread.
     */
    public interface InventoryListener {
        public void onStart();
        public void onInventoryLoaded(Inventory inventory);
        public void onError(String message);
    }

    /**
     * onStart is called directly on the caller's thread, while onPurchased and onError are posted
     * to the UI thread, and onPurchased comes only after both the purchase and the follow-up
     * inventory refresh succeed.
     */
    public interface PurchaseListener {
        public void onStart();
        public void onPurchased(PurchaseResult purchase);
        public void onError(String message);
    }

    /**
     * The parameter named context is the Activity itself; the setup result is handed back through
     * runOnUiThread so listeners never touch UI from the billing client's callback thread.
     */
    public BillingManager(Activity context, final SetupListener listener) {
        this.activity = context;
        this.context = activity.getApplicationContext();
        app = (RalreVan) this.context.getApplicationContext();

        // runOnUiThread runs the task at once when already on the UI thread and queues it
        // otherwise, so onStart may arrive after setup has already been started below.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onStart();
                }
            }
        });

        billingHelper = new BillingClient(activity.getApplicationContext(), "YOUR_BASE64_ENCODED_PUBLIC_KEY");
        billingHelper.startSetup(new BillingClient.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(final BillingResult result) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Success hands the ready client to the listener so it can be used
                        // directly; failure passes only the result message.
                        if (result.isSuccess()) {
                            if (listener != null) {
                                listener.onSetupFinished(billingHelper);
                            }
                        } else {
                            if (listener != null) {
                                listener.onError(result.getMessage());
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Forwards the sku list to the asynchronous query and routes the outcome to onInventoryLoaded
     * or onError; the Inventory object is passed through unchanged.
     */
    public void queryInventory(ArrayList<String> skus, final InventoryListener listener) {

        if(activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onStart();
                    }
                }
            });
        }

        // Without a billing client the query is skipped entirely, so the listener receives onStart
        // but no later callback.
        if (billingHelper != null)
            billingHelper.queryInventoryAsync(true, skus, new BillingClient.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(final BillingResult result, final Inventory inventory) {
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (result.isSuccess()) {
                                    if (listener != null) {
                                        listener.onInventoryLoaded(inventory);
                                    }
                                } else {
                                    if (listener != null) {
                                        listener.onError(result.getMessage());
                                    }
                                }
                            }
                        });
                    }
                }
            });
    }

    /**
     * The purchase flow's result is checked, then the inventory is queried again, and only after
     * both succeed does onPurchased receive the PurchaseResult from the flow.
     */
    public void launchPurchase(final SkuDetails sku, final String payload, final PurchaseListener listener) {
        if (listener != null) {
            listener.onStart();
        }

        if (billingHelper != null)
            billingHelper.launchPurchaseFlow(activity, sku.getSku(),
                    10001, new BillingClient.OnIabPurchaseFinishedListener() {
                        @Override
                        public void onIabPurchaseFinished(BillingResult result, final PurchaseResult purchase) {
                            // Because of the short-circuit, purchase.getSku() is read only when
                            // the result succeeded; a successful result for a different sku falls
                            // to the else branch and reports that result's message as an error.
                            if (result.isSuccess() && purchase.getSku().equals(sku.getSku())) {
                                // purchase succeeded, refresh the inventory before reporting it
                                billingHelper.queryInventoryAsync(new BillingClient.QueryInventoryFinishedListener() {
                                    @Override
                                    public void onQueryInventoryFinished(final BillingResult inventoryResult, Inventory inventory) {
                                        if (inventoryResult.isSuccess()) {
                                            if (activity != null) {
                                                activity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (inventoryResult.isSuccess()) {
                                                            if (listener != null) {
                                                                listener.onPurchased(purchase);
                                                            }
                                                        } else {
                                                            if (listener != null) {
                                                                listener.onError(inventoryResult.getMessage());
                                                            }
                                                        }

                                                    }
                                                });
                                            }
                                        } else {
                                            // A failed refresh is reported as an error even though
                                            // the purchase flow itself succeeded, using the
                                            // inventory result's message.
                                            if (activity != null) {
                                                activity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (listener != null) {
                                                            listener.onError(inventoryResult.getMessage());
                                                        }

                                                    }
                                                });
                                            }
                                        }
                                    }
                                });
                            } else {
                                // Covers both a failed purchase flow and an sku mismatch.
                                if (activity != null) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (listener != null) {
                                                listener.onError(result.getMessage());
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    }, payload);
    }

    /**
     * Follows the same sequence as launchPurchase but starts the subscription purchase flow; the
     * sku check, inventory refresh and error routing are identical.
     */
    public void launchSubscription(final SkuDetails sku, final String payload, final PurchaseListener listener) {
        if (listener != null) {
            listener.onStart();
        }

        if (billingHelper != null)
            billingHelper.launchSubscriptionPurchaseFlow(activity, sku.getSku(),
                    10001, new BillingClient.OnIabPurchaseFinishedListener() {
                        @Override
                        public void onIabPurchaseFinished(BillingResult result, final PurchaseResult purchase) {
                            // Short-circuit again guards purchase.getSku() so it runs only on a
                            // successful result.
                            if (result.isSuccess() && purchase.getSku().equals(sku.getSku())) {
                                // purchase succeeded, refresh the inventory before reporting it
                                billingHelper.queryInventoryAsync(new BillingClient.QueryInventoryFinishedListener() {
                                    @Override
                                    public void onQueryInventoryFinished(final BillingResult inventoryResult, Inventory inventory) {
                                        if (inventoryResult.isSuccess()) {
                                            if (activity != null) {
                                                activity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (inventoryResult.isSuccess()) {
                                                            if (listener != null) {
                                                                listener.onPurchased(purchase);
                                                            }
                                                        } else {
                                                            if (listener != null) {
                                                                listener.onError(inventoryResult.getMessage());
                                                            }
                                                        }

                                                    }
                                                });
                                            }
                                        } else {
                                            // Refresh failure after a completed subscription
                                            // purchase still ends in onError with the inventory
                                            // message.
                                            if (activity != null) {
                                                activity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (listener != null) {
                                                            listener.onError(inventoryResult.getMessage());
                                                        }

                                                    }
                                                });
                                            }

                                        }
                                    }
                                });
                            } else {
                                if (activity != null) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (listener != null) {
                                                listener.onError(result.getMessage());
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    }, payload);
    }

    /**
     * onSuccess follows a stored token, onComplete follows a server answer of "false", and onError
     * receives a message.
     */
    public interface ClientTokenListener {
        public void onStart();
        public void onSuccess();
        public void onComplete();
        public void onError(String message);
    }

    /**
     * Unlike the other constructor, no billing client is created here, so billingHelper stays null
     * for this instance.
     */
    public BillingManager(Activity context, final ClientTokenListener callback) {
        this.activity = context;
        this.context = activity.getApplicationContext();
        app = (RalreVan) this.context.getApplicationContext();

        // A null callback is replaced by a listener whose methods do nothing, so the code below
        // calls the listener without null checks.
        final ClientTokenListener listener = (callback != null ? callback : new ClientTokenListener() {
            @Override
            public void onStart() {
                // stub
            }

            @Override
            public void onSuccess() {
                // stub
            }

            @Override
            public void onComplete() {
                // stub
            }

            @Override
            public void onError(String message) {
                // stub
            }
        });

        // Only onStart is posted to the UI thread; the remaining listener calls run on whatever
        // thread delivers the API response.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.onStart();
            }
        });

        // make the api call to get client token
        app.getServerApi().getBrainTreeToken(activity, new ApiCallback() {
            @Override
            public void onResponse(String call, JSONObject response, String message) {
                // Keeps the base ApiCallback behaviour before this response is handled.
                super.onResponse(call, response, message);
                // result starts as the server's message and ends as the error text; a non-empty
                // value at the end is the only thing that triggers onError.
                String result = message;
                try {
                    // Example: message "timeout" replaces the result with the generic error, while
                    // an empty message with a response holding data "abc" takes the else branch.
                    if (AppUtils.isNotEmpty(result) || !AppUtils.hasValue(response, "data")) {

                        result = "There was a problem getting a valid client token, please try again";

                    } else {

                        // When data is an empty string neither onSuccess nor onComplete fires and
                        // result stays empty, so the listener sees only onStart.
                        if (AppUtils.isNotEmpty(response.getString("data"))) {
                            String clientToken = response.getString("data");

                            // The comparison ignores case, so "FALSE" or "False" also count as a
                            // failed request and end in onComplete rather than onError.
                            if (clientToken.equalsIgnoreCase("false")) {
                                // client token request fail
                                listener.onComplete();
                            } else {
                                // client token request success
                                SessionState.setStringPreference(context, "braintree_client_token", clientToken);
                                // The token is written before onSuccess, so the listener can read
                                // it back from preferences under the key braintree_client_token.
                                listener.onSuccess();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception while reading the response or storing the token replaces the
                    // result with the same generic error text.
                    result = "There was a problem getting a valid client token, please try again";
                }

                if (AppUtils.isNotEmpty(result)) {
                    listener.onError(result);
                }
            }
        });
    }

    /**
     * Builds a fresh AppConfig on every call; nothing is cached.
     */
    public static AppConfig createConfig(Context context) {
        AppConfig config = new AppConfig(context);
        return config;
    }

    /**
     * Delegates to createConfig, so each call returns a separate object and edits to one are not
     * seen through another.
     */
    public static AppConfig getInstance(Context context) {
        return createConfig(context);
    }

    /**
     * Plain mutable holder whose fields start at zero or empty strings until a caller assigns
     * them.
     */
    public static class Settings {
        public int retryCount = 0;
        public int maxRetries = 0;
        public int timeout = 0;
        public String title = "";
        public String message = "";
        public String label = "";
        public String tag = "";
    }

    /**
     * Fields are filled in the constructor, and several of them are copies of fields assigned
     * earlier in it.
     */
    public static class AppConfig {
        public String apiKey = "";
        public String appId = "";
        public String packageName = "";
        public String appKey = "";
        public String publisherId = "";
        public String publisherSecret = "";
        public String clientId = "";
        public String checksum = "";
        public int serverPort = 0;
        public String vungleAppId = "";
        public String activity = "";
        public String appnextPlacementId = "";
        public String pollfishApiKey = "";

        public AppConfig(Context context) {
            this.apiKey = "YOUR_API_KEY";
            this.appId = "YOUR_APP_ID";
            this.packageName = "com.ralrevan";
            this.appKey = "YOUR_APP_KEY";
            // isPaidBuild selects which pair of publisher values is used; both lines query it
            // separately, so they agree only if its answer does not change between calls.
            this.publisherId = (RalreVan.isPaidBuild(context) ? "YOUR_PAID_PUBLISHER_ID" : "YOUR_PUBLISHER_ID");
            this.publisherSecret = (RalreVan.isPaidBuild(context) ? "YOUR_PAID_PUBLISHER_SECRET" : "YOUR_PUBLISHER_SECRET");
            this.clientId = "YOUR_CLIENT_ID";
            this.checksum = "YOUR_CHECKSUM";
            this.serverPort = 8689;
            // These copies depend on the assignments above having run; moving them earlier would
            // copy the field initializer values instead.
            this.vungleAppId = this.appId;
            this.activity = this.clientId;
            this.appnextPlacementId = this.publisherId;
            this.pollfishApiKey = this.apiKey;
        }
    }

    /**
     * Writes the preference and then reads it back through getBoolean, so the return value is what
     * the store now holds for the key.
     */
    public static boolean setBoolean(Context context, String key, boolean value) {
        SessionState.setBooleanPreference(context, key, value);
        return getBoolean(context, key);
    }

    /**
     * A key that has never been stored reads as false.
     */
    public static boolean getBoolean(Context context, String key) {
        return SessionState.getBooleanPreference(context, key, false);
    }
}
