/* Stand-in for Google Play Billing (com.android.billingclient), which is not rebuilt here: the store is
 * never reachable, so billing answers BILLING_UNAVAILABLE and nothing is ever bought (unpaid). */
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;
    private final String price;

    SkuDetails(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }
}
