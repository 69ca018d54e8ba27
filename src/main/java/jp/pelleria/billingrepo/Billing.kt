/*
 * Drives in-app purchases on top of BillingRepository and sends each completed purchase to a
 * server before consuming it. A launch stores an optional bonus ID in SharedPreferences. When the
 * repository reports the purchase, that ID is copied under the purchase's order ID and posted with
 * the receipt and signature, and it is removed only after the server reports success. Results go
 * to the listener set by setCompleteListener, which must be called before any callback arrives
 * because the field is lateinit.
 */
package jp.pelleria.billingrepo

import android.app.Activity
import android.app.Application
import android.content.SharedPreferences
import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import jp.pelleria.support.UrlManager
import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * 共通仕様を簡略化するBilling
 */
class Billing(application: Application, sp: SharedPreferences) : BillingRepositoryListener {

    private val mBillingRepo = BillingRepository(application)
    private val mSp = sp
    /**
     * Zero means no launch has happened yet, so the first call is never skipped.
     */
    private var lastLaunchTimeMillis: Long = 0

    private lateinit var mBillingCompleteListener: BillingCompleteListener

    init {
        mBillingRepo.setListener(this)
    }

    fun setCompleteListener(listener: BillingCompleteListener) {
        mBillingCompleteListener = listener
    }

    fun launchBillingFlowByChargeNo(activity: Activity, chargeNo: String, bonusId: Int) {
        // 1秒以内の連続起動を無視する
        if (lastLaunchTimeMillis > 0 && System.currentTimeMillis() < lastLaunchTimeMillis + 1000) {
            // For example, after a launch at 5000 ms, calls made before 6000 ms return here
            // without touching the stored bonus ID.
            return
        }
        lastLaunchTimeMillis = System.currentTimeMillis()

        mSp.edit().also {
            if (bonusId > 0) {
                it.putInt("bonusId", bonusId)
            } else {
                // Removing the stale value makes a launch without a bonus read the default 0
                // later.
                it.remove("bonusId")
            }
        }
            .apply()
        mBillingRepo.launchBillingFlow(activity, BillingItem.number(chargeNo).toString())
    }

    fun remainingPurchasesAsync() {
        mBillingRepo.queryPurchasesAsync()
    }

    fun startConnections() {
        mBillingRepo.startDataSourceConnections()
    }

    /**
     * 未完了の購入を確認したときに呼ばれる。
     */
    override fun onPurchasesStart(
        billingResult: BillingResult?,
        purchasesResult: List<Purchase>?
    ) {
        when (billingResult?.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                purchasesResult?.also {
                    if (it.isNotEmpty()) {
                        // 保存中の bonusId を各購入の orderId をキーとして保存する
                        val previousBonusId = mSp.getInt("bonusId", 0)
                        // Each distinct pending purchase gets the bonus ID saved at launch, or 0
                        // if none is saved, keyed by its order ID.
                        mSp.edit().also { spEditor ->
                            it.toSet().forEach { purchase ->
                                spEditor.putInt(purchase.orderId, previousBonusId)
                            }
                        }.apply()
                    }
                }
            }
            else -> Log.d("Billing", "onPurchasesStart $billingResult")
        }
    }

    /**
     * 購入の動作完了時に呼ばれるコールバック。
     */
    override fun onPurchaseFinished(purchase: Purchase?, billingResponseCode: Int) {
        // Only a successful result that carries a purchase goes on to the server; every other case
        // is reported straight to the listener.
        if (purchase != null && billingResponseCode == BillingClient.BillingResponseCode.OK) {
            val bonusId = mSp.getInt("bonusId", 0)
            mSp.edit().putInt(purchase.orderId, bonusId).apply()
            processPurchase(purchase)
        } else {
            mBillingCompleteListener.onPurchaseComplete(responseCodeToPaymentResult(billingResponseCode))
        }
    }

    /**
     * 購入の消費処理が終了した際に呼ばれる
     */
    override fun onConsumeFinished(
        purchase: Purchase,
        billingResult: BillingResult,
        purchaseToken: String
    ) {
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            Log.d(
                "Billing",
                "consume finished. ${billingResult.responseCode}:${billingResult.debugMessage}"
            )
            // A failed consume is only logged, and the listener hears nothing.
            return
        }

        val sku = purchase.sku
        // The SKU is matched back to a BillingItem by its full product ID, giving null when no
        // item matches.
        mBillingCompleteListener.onConsumeComplete(BillingItem.id(sku))
    }

    private fun responseCodeToPaymentResult(billingResponseCode: Int): PostPaymentResult {
        return when (billingResponseCode) {
            // ITEM_ALREADY_OWNED becomes InProgress, and OK reaches this mapping only when the
            // purchase was null.
            BillingClient.BillingResponseCode.USER_CANCELED -> PostPaymentResult.UserCanceled
            BillingClient.BillingResponseCode.OK -> PostPaymentResult.Success
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> PostPaymentResult.InProgress
            else -> PostPaymentResult.UnknownError
        }
    }

    private fun processPurchase(purchase: Purchase) {
        // Without a saved app token, the purchase is neither sent to the server nor reported to
        // the listener.
        val loginUserToken = mSp.getString("appToken", null) ?: return
        val bonusId = mSp.getInt(purchase.orderId, 0)
        Log.d("BILLING", "${purchase.orderId} => $bonusId")

        // A new Retrofit client is built on every call; the request runs on a new thread and its
        // result is handled on the main thread.
        Retrofit.Builder()
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
            .baseUrl(UrlManager.baseUrlString)
            .build()
            .create<PostPaymentAPI>(PostPaymentAPI::class.java)
            .save("appToken=${loginUserToken}", purchase.originalJson, purchase.signature, bonusId)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ res ->
                Log.d("BillingRepository", "決済結果のサーバーへの送信終了")
                val status =
                    if (res.isSuccess()) PostPaymentResult.Success else PostPaymentResult.Failed
                afterPurchaseFinished(purchase, status)
            }, {
                // Network or conversion errors are reported as InvalidPayment.
                afterPurchaseFinished(purchase, PostPaymentResult.InvalidPayment)
            })

    }

    private fun afterPurchaseFinished(purchase: Purchase, resultType: PostPaymentResult) {
        // Only on Success is the purchase consumed and its stored bonus ID dropped, so Failed or
        // InvalidPayment leave the order-ID entry in place.
        if (resultType == PostPaymentResult.Success) {
            mBillingRepo.consumePurchaseAsync(purchase)
            mSp.edit().remove(purchase.orderId).apply()
        }
        mBillingCompleteListener.onPurchaseComplete(resultType)
    }
}
