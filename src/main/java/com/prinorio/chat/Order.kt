/*
 * Models a payment order read from a JSON object, with flags derived from its upper-cased status.
 */
package com.prinorio.chat

import java.util.Locale
import org.json.JSONObject

data class Order(
    val id: Long,
    val trade: String,
    val url: String,
    val qr: String,
    val amount: String,
    val currency: String,
    val status: String
) {
    /**
     * An empty status counts as payable, the same as PENDING.
     */
    val payable: Boolean
        get() = status in setOf("", "PENDING")

    val complete: Boolean
        get() = status == "COMPLETED"

    companion object {
        /**
         * id prefers a positive order_id and otherwise falls back to id, which throws
         * JSONException if absent; amount falls back to amount when pay_amount is blank.
         */
        fun from(data: JSONObject): Order = Order(
            id = data.optLong("order_id").takeIf { it > 0 } ?: data.getLong("id"),
            trade = data.string("out_trade_no"),
            url = data.string("pay_url"),
            qr = data.string("qr_code"),
            amount = data.string("pay_amount").ifBlank { data.string("amount") },
            currency = data.string("currency"),
            status = data.string("status").uppercase(Locale.ROOT)
        )
    }
}
