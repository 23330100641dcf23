/*
 * Parses one purchase JSON text into fixed fields and keeps the raw text, item type and signature
 * exactly as passed in. The constructor does all the work, and each getter only returns a value it
 * set. A key that is missing reads as "" or 0, but text that is not a JSON object makes the
 * constructor throw.
 */
package com.ralrevan.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A completed purchase, read from the store's purchase JSON.
 */
public class PurchaseResult {

    String itemType;
    String originalJson;
    String signature;
    String orderId = "";
    String packageName = "";
    String sku = "";
    long purchaseTime = 0;
    int purchaseState = 0;
    String developerPayload = "";
    String token = "";

    /**
     * BillingClient.purchase catches the JSONException and reports the purchase as unreadable with
     * a null purchase.
     */
    public PurchaseResult(String itemType, String json, String signature) throws JSONException {
        this.itemType = itemType;
        this.originalJson = json;
        this.signature = signature;
        JSONObject purchase = new JSONObject(json);
        orderId = purchase.optString("orderId");
        packageName = purchase.optString("packageName");
        // The SKU comes from the store's "productId" key, not a "sku" key.
        sku = purchase.optString("productId");
        purchaseTime = purchase.optLong("purchaseTime");
        // An absent purchaseState reads as 0, the same as an explicit 0.
        purchaseState = purchase.optInt("purchaseState");
        developerPayload = purchase.optString("developerPayload");
        token = purchase.optString("purchaseToken");
    }

    public String getItemType() {
        return itemType;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getSku() {
        return sku;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getToken() {
        return token;
    }
}
