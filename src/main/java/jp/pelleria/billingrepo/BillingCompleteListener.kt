package jp.pelleria.billingrepo

/**
 * Billing reports the end of a purchase flow or of a consume through this.
 */
interface BillingCompleteListener {
    /**
     * Receives the result of a purchase flow, including the server's answer to a posted purchase.
     */
    fun onPurchaseComplete(result: PostPaymentResult)

    /**
     * Receives the item of a consumed purchase, or null when its product ID is unknown.
     */
    fun onConsumeComplete(item: BillingItem?)
}
