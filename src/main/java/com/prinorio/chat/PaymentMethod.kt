/*
 * Holds a payment channel's limits and fee, and checks whether an amount fits those limits.
 */
package com.prinorio.chat

import java.math.BigDecimal

data class PaymentMethod(
    val id: String,
    val name: String,
    val currency: String,
    val min: BigDecimal,
    val max: BigDecimal,
    val fee: BigDecimal,
) {
    fun accepts(amount: BigDecimal): Boolean =
        amount.signum() > 0 &&
            amount >= min &&
            (max.signum() <= 0 || amount <= max) &&
            amount.stripTrailingZeros().scale() <= 2
}
