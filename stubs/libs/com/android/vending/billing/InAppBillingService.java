// Stand-in for the Play Store's in-app billing service: a purchase ends unpaid unless a test makes it answer paid.
package com.android.vending.billing;

import org.json.JSONObject;

public class InAppBillingService {

    static boolean paid = false;

    /**
     * Test-only switch: makes purchases answer paid (true) or unpaid (false, the default). The
     * app never calls it.
     */
    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    /**
     * Buys a product for the package. Returns the purchase as JSON when paid, null when the
     * purchase ended unpaid.
     */
    public static String purchase(String packageName, String sku, String developerPayload) {
        if (!paid) {
            return null;
        }
        try {
            JSONObject purchase = new JSONObject();
            purchase.put("orderId", "order." + System.nanoTime());
            purchase.put("packageName", packageName);
            purchase.put("productId", sku);
            purchase.put("purchaseTime", System.currentTimeMillis());
            purchase.put("purchaseState", 0);
            purchase.put("developerPayload", developerPayload);
            purchase.put("purchaseToken", "token." + System.nanoTime());
            return purchase.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
