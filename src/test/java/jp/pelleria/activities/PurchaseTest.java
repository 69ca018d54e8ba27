/*
 * Robolectric tests of how MainActivity handles in-app purchases, using the BillingClient shown
 * below. That client cancels every billing flow it launches. It only reports a purchase when a
 * test hands one over with handPurchase before opening the activity. Purchases are kept in a
 * static list shared by every client, so the app and the store field see the same ones, and
 * consumeHeldPurchases must empty it after each test. While a purchase is held, its bonus id stays
 * stored under its order id; it is removed once the game server accepts the purchase and the
 * purchase is consumed.
 */
package jp.pelleria.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;

import gameserver.GameServer;

import org.junit.After;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.TrustManagerFactory;

import jp.pelleria.Host;
import jp.pelleria.billingrepo.BillingItem;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    private final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    /**
     * A separate client from the app's, yet queryPurchases and consumeAsync work on the same
     * static list, so assertions see what the app left unconsumed.
     */
    private final BillingClient store = BillingClient.newBuilder(RuntimeEnvironment.getApplication()).build();

    /**
     * The token is derived from the order id (order-1 gives token-order-1), so consuming by token
     * removes exactly this purchase from the held list.
     */
    private static Purchase purchase(String orderId, int productNumber, String signature) throws Exception {
        return new Purchase("{\"orderId\":\"" + orderId + "\",\"productId\":\"" + BillingItem.Companion.number(String.valueOf(productNumber))
                + "\",\"purchaseToken\":\"token-" + orderId + "\"}", signature);
    }

    private MainActivity open() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idle();
        return main;
    }

    /**
     * Held purchases would otherwise carry into the next test, because the list is static;
     * consumeAsync answers synchronously, so the list is empty when this returns.
     */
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
        BillingClient.handPurchase(purchase("order-1", 2, "signature"));
        open();

        String invalid = ": The purchase could not be confirmed. It will be sent again later.";
        assertTrue(Host.await(() -> ShadowDialog.getLatestDialog() != null
                && invalid.equals(Host.describe(ShadowDialog.getLatestDialog()))));
        // The failed post leaves the purchase unconsumed, and its bonus (9) is copied under the
        // order id so it can be sent again.
        assertEquals(1, store.queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList().size());
        assertEquals(9, sp.getInt("order-1", 0));
    }

    /** Runs the body with the app's HTTPS going to a stand-in of the game's server. */
    private static void throughGameServer(ThrowingRunnable body) throws Throwable {
        // Paired by index with values below: the proxy sends HTTPS to the local server and the
        // trust store makes its certificate accepted.
        String[] properties = {"https.proxyHost", "https.proxyPort", "javax.net.ssl.trustStore",
                "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType"};
        try (GameServer server = new GameServer(new File("target"))) {
            String[] values = {"127.0.0.1", String.valueOf(server.getPort()), server.getKeyStore().getPath(), GameServer.PASSWORD, "PKCS12"};
            for (int i = 0; i < properties.length; i++) System.setProperty(properties[i], values[i]);
            // Loads the new trust store once here: the posts' threads loading it at the same time
            // can be left with the JDK's previous trust certificates.
            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).init((KeyStore) null);
            body.run();
        } finally {
            // Cleared even on failure, so tests outside this helper, such as the failing-post one,
            // never reach the server.
            for (String property : properties) System.clearProperty(property);
        }
    }

    @Test
    public void purchaseAcceptedByTheServerIsConsumedAndSendsThePaymentEvents() throws Throwable {
        throughGameServer(() -> {
            sp.edit().putString("appToken", "tok").putInt("bonusId", 9).commit();
            BillingClient.handPurchase(purchase("order-2", 3, "signature"));
            // Drops earlier tests' log lines so only this launch's sendMatchedEvent entries are
            // counted.
            ShadowLog.clear();
            MainActivity main = open();

            List<String> logged = new ArrayList<>();
            assertTrue(Host.await(() -> {
                // Rebuilt on each poll; appending would count the same log items more than once.
                logged.clear();
                for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("sendMatchedEvent")) logged.add(item.msg);
                return logged.size() == 4 && shown(": Your purchase is complete.");
            }));
            // Three token lines then one event line, in the order they were logged.
            assertEquals(List.of("token: 9nt5ko", "token: 3gvrwn", "token: ka9jho", "event: p730"), logged);
            assertTrue(shadowOf(Host.webView(main)).getReloadInvocations() > 0);
            assertTrue(store.queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList().isEmpty());
            // Once the server accepts and the purchase is consumed, the bonus kept under the order
            // id is removed.
            assertFalse(sp.contains("order-2"));
        });
    }

    @Test
    public void purchaseRefusedByTheServerIsKept() throws Throwable {
        throughGameServer(() -> {
            sp.edit().putString("appToken", "tok").putInt("bonusId", 9).commit();
            // Differs from the accepted case only in its empty signature and product number; the
            // outcome is the opposite, the purchase is kept.
            BillingClient.handPurchase(purchase("order-3", 1, ""));
            open();

            assertTrue(Host.await(() -> shown(": The purchase could not be completed.")));
            assertEquals(1, store.queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList().size());
            assertEquals(9, sp.getInt("order-3", 0));
        });
    }

    /**
     * Checks every dialog shown so far, not just the latest, so a match still counts after a later
     * dialog appears.
     */
    private static boolean shown(String description) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (description.equals(Host.describe(dialog))) return true;
        }
        return false;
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
