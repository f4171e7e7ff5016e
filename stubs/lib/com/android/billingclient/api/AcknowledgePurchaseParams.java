/* Stand-in for Google Play Billing (com.android.billingclient), which is not rebuilt here: the store is
 * never reachable, so billing answers BILLING_UNAVAILABLE and nothing is ever bought (unpaid). */
package com.android.billingclient.api;

public class AcknowledgePurchaseParams {
    public static final class Builder {
        private Builder() {
        }

        public Builder setPurchaseToken(String purchaseToken) {
            return this;
        }

        public AcknowledgePurchaseParams build() {
            return new AcknowledgePurchaseParams();
        }
    }

    public static Builder newBuilder() {
        return new Builder();
    }
}
