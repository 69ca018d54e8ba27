/*
 * Stand-in for Google Play Billing Library 3.x (com.android.billingclient.api), which is not
 * served here: only the members that jp.pelleria.billingrepo calls. See BillingClient.
 */
package com.android.billingclient.api;

public class BillingFlowParams {
    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * The details are ignored here.
         */
        public Builder setSkuDetails(SkuDetails skuDetails) {
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams();
        }
    }
}
