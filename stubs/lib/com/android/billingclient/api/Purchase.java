/* Stand-in for Google Play Billing (com.android.billingclient), which is not rebuilt here: the store is
 * never reachable, so billing answers BILLING_UNAVAILABLE and nothing is ever bought (unpaid). */
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }

    private final List<String> skus;
    private final int purchaseState;
    private final boolean acknowledged;
    private final String purchaseToken;

    Purchase(List<String> skus, int purchaseState, boolean acknowledged, String purchaseToken) {
        this.skus = skus;
        this.purchaseState = purchaseState;
        this.acknowledged = acknowledged;
        this.purchaseToken = purchaseToken;
    }

    public List<String> getSkus() {
        return skus;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}
