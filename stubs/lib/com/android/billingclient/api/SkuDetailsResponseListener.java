/* Stand-in for Google Play Billing (com.android.billingclient), which is not rebuilt here: the store is
 * never reachable, so billing answers BILLING_UNAVAILABLE and nothing is ever bought (unpaid). */
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetails);
}
