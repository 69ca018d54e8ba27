package jp.pelleria.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import jp.pelleria.Host;
import jp.pelleria.billingrepo.Billing;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    private final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private final BillingClient store = BillingClient.newBuilder(RuntimeEnvironment.getApplication()).build();

    private static Purchase purchase(String orderId, int productNumber) throws Exception {
        return new Purchase("{\"orderId\":\"" + orderId + "\",\"productId\":\"jp.co.mstyle.amnesia.amns_product"
                + productNumber + "\",\"purchaseToken\":\"token-" + orderId + "\"}", "signature");
    }

    private MainActivity open() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idle();
        return main;
    }

    @After
    public void consumeHeldPurchases() {
        for (Purchase held : store.queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList()) {
            store.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(held.getPurchaseToken()).build(), (r, t) -> {});
        }
    }

    @Test
    public void pageChargeEndsInTheCancelledDialogWhenUnpaid() {
        MainActivity main = open();
        assertTrue(Host.navigate(main, "https://app.example/shop?chargeNo=1&bonusId=5"));
        assertEquals(": The purchase was cancelled.", Host.describe(ShadowDialog.getLatestDialog()));
        assertEquals(5, sp.getInt("bonusId", 0));
    }

    @Test
    public void givenPurchaseIsPostedAndKeptWhenThePostFails() throws Exception {
        sp.edit().putString("appToken", "tok").putInt("bonusId", 9).commit();
        BillingClient.handPurchase(purchase("order-1", 2));
        open();

        String invalid = ": The purchase could not be confirmed. It will be sent again later.";
        assertTrue(Host.await(() -> ShadowDialog.getLatestDialog() != null
                && invalid.equals(Host.describe(ShadowDialog.getLatestDialog()))));
        assertEquals(1, store.queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList().size());
        assertEquals(9, sp.getInt("order-1", 0));
    }

    @Test
    public void consumedPurchaseSendsThePaymentEvent() throws Exception {
        MainActivity main = open();
        Billing billing = ReflectionHelpers.getField(main, "billing");
        ShadowLog.clear();
        billing.onConsumeFinished(purchase("order-2", 3), new BillingResult(BillingClient.BillingResponseCode.OK, ""), "token-order-2");

        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("sendMatchedEvent")) logged.add(item.msg);
        assertEquals(List.of("token: 9nt5ko", "token: 3gvrwn", "token: ka9jho", "event: p730"), logged);
    }

    @Test
    public void secondLaunchWithinOneSecondIsIgnored() {
        MainActivity main = open();
        Host.navigate(main, "https://app.example/shop?chargeNo=1&bonusId=5");
        Host.navigate(main, "https://app.example/shop?chargeNo=2&bonusId=7");
        assertEquals(5, sp.getInt("bonusId", 0));
    }

    @Test
    public void bonusIdOfZeroRemovesTheStoredBonus() {
        sp.edit().putInt("bonusId", 5).commit();
        MainActivity main = open();
        Host.navigate(main, "https://app.example/shop?chargeNo=1&bonusId=0");
        assertFalse(sp.contains("bonusId"));
    }
}
