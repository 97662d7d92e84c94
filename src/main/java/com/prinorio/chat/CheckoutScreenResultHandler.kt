package com.prinorio.chat

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle

/**
 * Adapts the result callback into a class: each result string is forwarded to handleCheckoutResult
 * along with all the captured states and context.
 */
internal class CheckoutScreenResultHandler(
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

/**
 * result is an address the pay page tried to open. The order's return page closes the pay page and
 * queues a status check of its trade; any other address belongs to an app and is handed to the
 * wallet only where alipayHandoff gives a target, and only while the page is in front.
 */
internal fun handleCheckoutResult(
    lifecycle: Lifecycle,
    orderState: MutableState<PaymentOrder?>,
    statusState: MutableState<String?>,
    tradeState: MutableState<String?>,
    payState: MutableState<LinkPay?>,
    context: Context,
    noticeState: MutableState<String?>,
    dialogState: MutableState<BillingDialog?>,
    result: String,
) {
    val payment = orderState.value ?: return
    val uri = Uri.parse(result)
    if (uri.scheme == "http" || uri.scheme == "https") {
        payState.value = null
        statusState.value = null
        dialogState.value = null
        tradeState.value = uri.getQueryParameter("out_trade_no") ?: payment.order.trade
    } else if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
        val target = alipayHandoff(result, payment.trustedProvider)
        if (target == null || !openWallet(context, target)) {
            noticeState.value = "无法打开支付应用，请扫描二维码付款。"
        }
    }
}

internal fun openWallet(context: Context, target: String): Boolean =
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(target)).setPackage(ALIPAY_PACKAGE))
        true
    } catch (_: ActivityNotFoundException) {
        false
    }
