/*
 * Wraps the Play Billing client for in-app products and reports purchase outcomes to a single
 * BillingRepositoryListener. startDataSourceConnections builds the client, with this class
 * receiving both connection and purchase callbacks, then connects; a successful setup loads
 * product details into mSkuDetailMap and re-reads owned purchases. Purchases from that query or
 * from onPurchasesUpdated pass through processPurchases on an IO coroutine, which forwards
 * purchased items to the listener. Consuming happens only when a caller passes a purchase to
 * consumePurchaseAsync. setListener must run before the connection starts, because callbacks read
 * the lateinit listener.
 */
package jp.pelleria.billingrepo

import android.app.Activity
import android.app.Application
import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Implementing both listener interfaces lets one object take setup, disconnect and purchase-update
 * callbacks from the client it builds.
 */
class BillingRepository(private val application: Application) : PurchasesUpdatedListener,
    BillingClientStateListener {

    companion object {
        const val LOG_TAG = "BillingRepository"
    }

    private lateinit var mBillingClient: BillingClient
    /**
     * Maps a product id to its SkuDetails; it is filled asynchronously by initSkuDetailMap and
     * read by launchBillingFlow, and a repeated query overwrites entries with the same id.
     */
    private var mSkuDetailMap: MutableMap<String, SkuDetails> = mutableMapOf()

    /**
     * Any callback that fires before setListener has run throws
     * UninitializedPropertyAccessException here.
     */
    private lateinit var mRepositoryListener: BillingRepositoryListener

    // Listener which can be set
    fun setListener(listener: BillingRepositoryListener) {
        mRepositoryListener = listener
    }

    /**
     * Start a connection to the BillingClient.
     */
    fun startDataSourceConnections() {
        Log.d(LOG_TAG, "startDataSourceConnections")
        // The client must be built before connecting, since connectToPlayBillingService reads
        // mBillingClient; a second call replaces the existing client with a new one.
        instantiatePlayBillingService()
        connectToPlayBillingService()
    }

    private fun instantiatePlayBillingService() {
        mBillingClient = BillingClient.newBuilder(application.applicationContext)
            .enablePendingPurchases()
            .setListener(this).build()
    }

    private fun connectToPlayBillingService() {
        Log.d(LOG_TAG, "connectToPlayBillingService")
        // Skipping startConnection when the client is already ready lets the disconnect and
        // SERVICE_DISCONNECTED paths call this freely without opening a second connection.
        if (!mBillingClient.isReady) {
            mBillingClient.startConnection(this)
        }
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        when (val responseCode = billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                Log.d(LOG_TAG, "onBillingSetupFinished successfully")
                // Both queries are issued only here, once the client reports a ready connection.
                initSkuDetailMap(BillingItem.getIdList())
                queryPurchasesAsync()
            }
            // SERVICE_UNAVAILABLE is only logged, just like the else branch, and no retry is
            // scheduled.
            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> {
                Log.d(
                    LOG_TAG,
                    "onBillingSetupFinished ${formatMessageByBillingResult(billingResult)}"
                )
            }
            else -> {
                Log.d(
                    LOG_TAG,
                    "onBillingSetupFinished ${formatMessageByBillingResult(billingResult)}"
                )
            }
        }
    }

    override fun onBillingServiceDisconnected() {
        // Reconnecting from here means every disconnect triggers another setup, and a successful
        // setup re-runs the detail and purchase queries.
        Log.d(LOG_TAG, "onBillingServiceDisconnected")
        // reconnect
        connectToPlayBillingService()
    }

    fun queryPurchasesAsync() {
        Log.d(LOG_TAG, "queryPurchasesAsync called")
        // Despite the method name, this call returns its result directly; a null purchasesList is
        // treated as an empty list, and only INAPP purchases are read.
        val purchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP)
        Log.d(LOG_TAG, "queryPurchasesAsync INAPP results: ${purchasesResult.purchasesList?.size}")
        processPurchases(purchasesResult.purchasesList ?: listOf())
    }

    private fun processPurchases(purchasesResult: List<Purchase>) =
        CoroutineScope(Job() + Dispatchers.IO).launch {
            Log.d(LOG_TAG, "processPurchases called")
            // The HashSet drops purchases that compare equal, so each one is reported once per
            // batch.
            val consumables = HashSet<Purchase>(purchasesResult.size)
            Log.d(LOG_TAG, "processPurchases newBatch content $purchasesResult")
            purchasesResult.forEach { purchase ->
                if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                    if (isSignatureValid(purchase)) {
                        consumables.add(purchase)
                    }
                } else if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {
                    Log.d(LOG_TAG, "Received a pending purchase of SKU: ${purchase.sku}")
                }
            }
            Log.d(LOG_TAG, "processPurchases consumables content $consumables")
            // The listener is invoked on an IO dispatcher thread, not on the main thread.
            afterPurchasesAsync(consumables.toList())
        }

    fun consumePurchaseAsync(consumable: Purchase) {
        Log.d(LOG_TAG, "handleConsumablePurchasesAsync foreach it is $consumable")
        val params =
            ConsumeParams.newBuilder().setPurchaseToken(consumable.purchaseToken).build()
        // The client's result and token are passed to the listener together with the original
        // purchase, so the listener decides how to handle a failed consume.
        mBillingClient.consumeAsync(
            params
        ) { result: BillingResult,
            purchaseToken: String ->
            mRepositoryListener.onConsumeFinished(consumable, result, purchaseToken)
        }
    }

    private fun afterPurchasesAsync(purchases: List<Purchase>) {
        // notify the listener of each purchase
        purchases.forEach {
            // Each purchase is reported with OK, including purchases restored by
            // queryPurchasesAsync rather than newly bought.
            mRepositoryListener.onPurchaseFinished(it, BillingResponseCode.OK)
        }
    }

    private fun initSkuDetailMap(skuList: List<String>) {
        val params = SkuDetailsParams.newBuilder()
            .setSkusList(skuList)
            .setType(BillingClient.SkuType.INAPP).build()
        Log.d(LOG_TAG, "initSkuDetailMap for $skuList")
        // The map is filled later, in the callback; a failed response is only logged and leaves
        // the map unchanged.
        mBillingClient.querySkuDetailsAsync(params,
            object : SkuDetailsResponseListener {
                override fun onSkuDetailsResponse(
                    result: BillingResult,
                    list: MutableList<SkuDetails>?
                ) {
                    if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                        Log.e(
                            LOG_TAG,
                            "initSkuDetailMap ${formatMessageByBillingResult(result)}"
                        )
                    } else {
                        // On an OK response the list is assumed to be non-null.
                        list!!.forEach {
                            mSkuDetailMap[it.sku] = it
                        }
                    }
                }
            })
    }

    /**
     * Returns the client's launch response code, or ITEM_UNAVAILABLE when the SKU has no details
     * yet; in that case it also requests details for that SKU, so a later call with the same id
     * can succeed once the callback stores them.
     */
    fun launchBillingFlow(activity: Activity, sku: String): Int? {
        val skuDetails = mSkuDetailMap[sku]
        if (skuDetails != null) {
            val params = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build()
            val responseCode = mBillingClient.launchBillingFlow(
                activity,
                params
            ).responseCode
            return responseCode
        } else {
            // We should retry query.
            initSkuDetailMap(listOf(sku))
            return BillingResponseCode.ITEM_UNAVAILABLE
        }
    }

    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: MutableList<Purchase>?
    ) {
        // The listener receives the raw result and list before any branch runs, whatever the
        // response code.
        mRepositoryListener.onPurchasesStart(billingResult, purchases)
        when (billingResult.responseCode) {
            BillingResponseCode.OK -> {
                // A successful update goes through processPurchases, which reports each accepted
                // purchase with OK.
                processPurchases(purchases ?: emptyList())
            }
            BillingResponseCode.ITEM_ALREADY_OWNED -> {
                Log.d(
                    LOG_TAG,
                    "onPurchasesUpdated ${formatMessageByBillingResult(billingResult)}"
                )
                // Re-reading owned purchases lets the owned item reach the listener through
                // processPurchases, while the listener also gets a null-purchase notice carrying
                // this code.
                queryPurchasesAsync()
                mRepositoryListener.onPurchaseFinished(null, billingResult.responseCode)
            }
            BillingResponseCode.USER_CANCELED -> {
                Log.i(
                    LOG_TAG,
                    "onPurchasesUpdated ${formatMessageByBillingResult(billingResult)}"
                )
                mRepositoryListener.onPurchaseFinished(null, billingResult.responseCode)
            }
            BillingResponseCode.SERVICE_DISCONNECTED -> {
                Log.i(
                    LOG_TAG,
                    "onPurchasesUpdated ${formatMessageByBillingResult(billingResult)}"
                )
                mRepositoryListener.onPurchaseFinished(null, billingResult.responseCode)
                // The listener is notified before the reconnect is attempted.
                connectToPlayBillingService()
            }
            else -> {
                Log.i(
                    LOG_TAG,
                    "onPurchasesUpdated ${formatMessageByBillingResult(billingResult)}"
                )
                mRepositoryListener.onPurchaseFinished(null, billingResult.responseCode)
            }
        }
    }

    private fun formatMessageByBillingResult(result: BillingResult): String {
        // For a result with code 1 and debug message "x", this yields "code: 1, message:x".
        return "code: %s, message:%s".format(result.responseCode, result.debugMessage)
    }

    private fun isSignatureValid(purchase: Purchase): Boolean {
        // signature verification is not implemented; every purchase is accepted
        return true
    }
}
