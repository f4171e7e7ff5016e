/* Stand-in for Google Play Billing (com.android.billingclient), which is not rebuilt here: the store is
 * never reachable, so billing answers BILLING_UNAVAILABLE and nothing is ever bought (unpaid). */
package com.android.billingclient.api;

public class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
