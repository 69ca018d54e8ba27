/*
 * Callbacks that report billing results: when a purchase is consumed, when a purchase finishes
 * with a response code, and the purchase list when purchases start.
 */
package jp.pelleria.billingrepo;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.List;

public interface BillingRepositoryListener {
    void onConsumeFinished(Purchase purchase, BillingResult result, String purchaseToken);

    void onPurchaseFinished(Purchase purchase, int responseCode);

    void onPurchasesStart(BillingResult result, List<Purchase> list);
}
