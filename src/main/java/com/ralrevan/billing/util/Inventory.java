package com.ralrevan.billing.util;

import java.util.HashMap;

/**
 * The products the store offers, by SKU.
 */
public class Inventory {

    HashMap<String, SkuDetails> skuMap = new HashMap<String, SkuDetails>();

    /**
     * @return The product, or null when the store does not offer it
     */
    public SkuDetails getSkuDetails(String sku) {
        return skuMap.get(sku);
    }

    void addSkuDetails(SkuDetails details) {
        // Entries are keyed by getSku(), so a second product with the same SKU replaces the first.
        skuMap.put(details.getSku(), details);
    }
}
