package com.ralrevan.billing.util;

/**
 * A product offered by the store.
 */
public class SkuDetails {

    String sku;

    public SkuDetails(String sku) {
        // Only the SKU is known; Inventory uses it as the key.
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
