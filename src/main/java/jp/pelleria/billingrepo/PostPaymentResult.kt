/*
 * Enumerates payment outcomes, each holding a reasonKey string; Ignore alone holds an empty key.
 */
package jp.pelleria.billingrepo

enum class PostPaymentResult(val reasonKey: String) {
    // Success
    Success("payment.success"),
    Failed("payment.failed"),
    // in progress
    InProgress("payment.error.inprogress"),
    // Already owned
    Owned("payment.error.owned"),
    UserCanceled("payment.cancel"),
    Ignore(""),
    InvalidPayment("payment.error.invalid"),
    UnknownError("payment.error.unknown")
}
