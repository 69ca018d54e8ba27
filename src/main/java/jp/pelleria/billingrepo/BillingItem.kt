/*
 * Builds one BillingItem per price in PAYMENT_PRICE_LIST and looks the items up by charge number
 * or by product ID.
 */
package jp.pelleria.billingrepo

import jp.pelleria.support.constant

/**
 * 課金アイテムのプロダクトIDと価格を保持する。
 */
class BillingItem(id: String?, val price: Int) {

    /**
     * A null ID becomes Invalid; otherwise the number is appended to a fixed product prefix.
     */
    private val id = if (id == null) "Invalid" else "jp.co.mstyle.amnesia.amns_product$id"

    companion object {
        /**
         * Numbering starts at 1, so the second price gets key 2.
         */
        private val billingItemMap =
            constant.PAYMENT_PRICE_LIST.mapIndexed { index, price->
                (index + 1).let {
                    it.toString() to BillingItem(it.toString(), price)
                }
            }.toMap()

        fun number(number: String): BillingItem? = billingItemMap[number]

        fun id(productId: String): BillingItem? = billingItemMap.values.find { it.toString() == productId }

        fun getIdList(): List<String> = billingItemMap.values.map { it.toString() }
    }

    override fun toString(): String = id
}
