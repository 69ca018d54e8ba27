/*
 * Stand-in for Google Play Billing Library 3.x (com.android.billingclient.api), which is not
 * served here: only the members that jp.pelleria.billingrepo calls. See BillingClient.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);
    void onBillingServiceDisconnected();
}
