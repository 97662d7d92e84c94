package com.prinorio.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle

/**
 * Adapts the result callback into a class: each result string is forwarded to handleCheckoutResult
 * along with all the captured states and context.
 */
private class CheckoutScreenResultHandler(
    private val lifecycle: Lifecycle,
    private val orderState: MutableState<PaymentOrder?>,
    private val statusState: MutableState<String?>,
    private val tradeState: MutableState<String?>,
    private val payState: MutableState<LinkPay?>,
    private val context: Context,
    private val noticeState: MutableState<String?>,
    private val dialogState: MutableState<BillingDialog?>
) : ((String) -> Unit) by { result ->
    handleCheckoutResult(lifecycle, orderState, statusState, tradeState, payState, context, noticeState, dialogState, result)
}
