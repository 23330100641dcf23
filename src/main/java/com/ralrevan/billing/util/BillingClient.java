package com.ralrevan.billing.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;

import java.util.List;

/**
 * Talks to the store's in-app billing service: setup, the products on offer, and purchases of
 * one-off items and subscriptions.
 */
public class BillingClient {

    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(BillingResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(BillingResult result, PurchaseResult purchase);
    }

    Context context;

    /**
     * @param base64Key The app's public key; the store's answers are not signed, so it is unused
     */
    public BillingClient(Context context, String base64Key) {
        // Only the application context is kept, so an Activity passed in is not held. Only its
        // package name is read here.
        this.context = context.getApplicationContext();
    }

    /**
     * Reports once connected to the store's service, which answers later on the main thread.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // The result is posted even when called on the main thread, so the listener always runs
        // after startSetup has returned.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Always OK: there is no failure path here.
                listener.onIabSetupFinished(new BillingResult(BillingResult.OK, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        queryInventoryAsync(false, null, listener);
    }

    /**
     * Answers on a worker thread with the asked products, when querySkuDetails is set; the store
     * offers every product the app sells.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> skus, final QueryInventoryFinishedListener listener) {
        // A new thread for each query. The listener runs on it and must move to the main thread
        // itself before touching views.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Inventory inventory = new Inventory();
                // Without querySkuDetails, or with a null list, the inventory is empty and
                // getSkuDetails returns null for every SKU.
                if (querySkuDetails && skus != null) {
                    for (String sku : skus) {
                        // A repeated SKU replaces the earlier entry.
                        inventory.addSkuDetails(new SkuDetails(sku));
                    }
                }
                listener.onQueryInventoryFinished(new BillingResult(BillingResult.OK, "Inventory refresh successful."), inventory);
            }
        }).start();
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String payload) {
        // The activity and request code are not used. The listener is called before this method
        // returns, on the calling thread.
        purchase(ITEM_TYPE_INAPP, sku, listener, payload);
    }

    public void launchSubscriptionPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String payload) {
        purchase(ITEM_TYPE_SUBS, sku, listener, payload);
    }

    /**
     * Asks the store for the purchase; one that ends unpaid fails with the store's reason.
     */
    void purchase(String itemType, String sku, OnIabPurchaseFinishedListener listener, String payload) {
        String json = InAppBillingService.purchase(context.getPackageName(), sku, payload);
        // Null means the purchase did not complete; the listener gets no PurchaseResult.
        if (json == null) {
            listener.onIabPurchaseFinished(new BillingResult(BillingResult.NOT_PAID, "The purchase was not paid"), null);
            return;
        }
        try {
            // Malformed JSON throws here and is reported as NOT_PAID.
            PurchaseResult purchase = new PurchaseResult(itemType, json, "");
            listener.onIabPurchaseFinished(new BillingResult(BillingResult.OK, "Success"), purchase);
        } catch (Exception e) {
            // An exception thrown by the listener on success also lands here. The listener is then
            // called a second time, with NOT_PAID.
            listener.onIabPurchaseFinished(new BillingResult(BillingResult.NOT_PAID, "The purchase could not be read"), null);
        }
    }
}
