/*
 * Runs the recharge flow: it loads the account's payment methods, lets the user pick one and enter
 * an amount, creates an order through the api, then offers the order's pay link, its QR image and
 * a status check. Remembered holders carry the state: order, status, trade, pay, notice and
 * dialog. The screen, its two effects and CheckoutScreenResultHandler all read and write these
 * same holders. Setting trade starts a status check whose outcome becomes a dialog, and setting
 * pay swaps the whole page for LinkPayPage until it is closed.
 */
package com.prinorio.chat

import android.graphics.BitmapFactory
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * An order with the method it was made with. Only the direct wallet provider's links are trusted
 * for the hand-off; a third-party provider's are checked the stricter way.
 */
data class PaymentOrder(val order: Order, val method: PaymentMethod) {
    /**
     * True only when the method id is exactly "alipay_direct"; every other id, a blank one
     * included, gives false. payByLink passes this flag on to alipayHandoff.
     */
    val trustedProvider: Boolean get() = method.id == "alipay_direct"
}

/**
 * The order's pay link, open in the app's pay page.
 */
data class LinkPay(val url: String)

/**
 * Title and body of the single dialog the checkout shows; the screen holds at most one in its
 * dialog state, and setting that state to null hides it.
 */
data class BillingDialog(val title: String, val text: String)

/**
 * onCheckRecharge takes a trade number and returns the status reported for it. onReload is called
 * once a check finds the order complete, so the caller can refresh the balance.
 */
@Composable
fun CheckoutScreen(
    user: User,
    tokens: Tokens?,
    onBack: () -> Unit,
    onReload: () -> Unit,
    onCheckRecharge: suspend (String) -> String,
) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    /**
     * The cast requires the app's Application object to be a ChatApplication; any other class
     * throws here on first composition.
     */
    val api = remember(context) { (context.applicationContext as ChatApplication).chat.api }
    val scope = rememberCoroutineScope()
    /**
     * Null both while loading and after a failed load; together with message it decides whether
     * the loading text or the retry button shows.
     */
    var methods by remember { mutableStateOf<List<PaymentMethod>?>(null) }
    /**
     * The retry button increments this, and because it is a key of the loading effect, each
     * increment restarts the load.
     */
    var attempt by remember { mutableIntStateOf(0) }
    /**
     * Saved across recreation, as the amount is, so a rotated screen keeps the chosen method if
     * the reloaded list still has it.
     */
    var methodId by rememberSaveable { mutableStateOf<String?>(null) }
    var amount by rememberSaveable { mutableStateOf("") }
    /**
     * True only while createOrder's request runs; it disables the method rows, the amount field
     * and the create button, so one tap makes one order.
     */
    var busy by remember { mutableStateOf(false) }
    /**
     * The error text under the form, from a failed load, a refused amount or a failed order;
     * selecting a method or editing the amount clears it.
     */
    var message by remember { mutableStateOf<String?>(null) }
    /**
     * While this is non-null the page shows the order instead of the form.
     */
    val order = remember { mutableStateOf<PaymentOrder?>(null) }
    // The last status the relay gave for the order; null until it is checked.
    val status = remember { mutableStateOf<String?>(null) }
    // Set to the trade to check; the effect below checks it and clears it.
    val trade = remember { mutableStateOf<String?>(null) }
    /**
     * Non-null replaces the whole page with LinkPayPage; back or the page's close button sets it
     * to null again.
     */
    val pay = remember { mutableStateOf<LinkPay?>(null) }
    /**
     * Shown in the error colour on the order view; a new order resets it, and the result handler
     * is given the same holder.
     */
    val notice = remember { mutableStateOf<String?>(null) }
    /**
     * One dialog at a time: each status check overwrites it with its outcome.
     */
    val dialog = remember { mutableStateOf<BillingDialog?>(null) }
    /**
     * Result text of the last QR save; an empty string means nothing is shown.
     */
    val qrNotice = remember { mutableStateOf("") }
    /**
     * Lets the status effect call the newest onCheckRecharge without restarting when the caller
     * passes a new lambda.
     */
    val verifyOrder = rememberUpdatedState(onCheckRecharge)
    /**
     * Rebuilt only when the lifecycle or context changes; it receives the same holder objects the
     * screen reads, so anything it writes to them shows up here on the next recomposition.
     */
    val onResult = remember(lifecycle, context) {
        CheckoutScreenResultHandler(lifecycle, order, status, trade, pay, context, notice, dialog)
    }
    /**
     * Runs once on entry, again whenever the access token changes, and again after each retry.
     */
    LaunchedEffect(tokens?.access, attempt) {
        // Without a token nothing loads, and methods stays null, so the loading text keeps
        // showing.
        val access = tokens?.access ?: return@LaunchedEffect
        // Clearing both first makes a retry show the loading text instead of the old error.
        methods = null
        message = null
        try {
            val loaded = api.paymentMethods(access)
            // A remembered choice is kept only if the new list still has it; otherwise the first
            // method is chosen. Example: saved "x", loaded ids a and b, so a is chosen. An empty
            // list leaves methodId null.
            if (loaded.none { it.id == methodId }) methodId = loaded.firstOrNull()?.id
            methods = loaded
        } catch (error: CancellationException) {
            // Rethrown so that leaving the screen or a key change cancels the load instead of
            // showing an error.
            throw error
        } catch (error: Exception) {
            // methods stays null after this, so the retry button replaces the form.
            message = (error as? ApiFailure)?.message ?: "无法加载支付方式，请检查网络后重试"
        }
    }
    /**
     * Keyed on the trade holder: setting it starts a check, and the finally block's reset to null
     * reruns this effect, which then stops at its first line.
     */
    LaunchedEffect(trade.value) {
        val checking = trade.value ?: return@LaunchedEffect
        val payment = order.value ?: return@LaunchedEffect
        dialog.value = try {
            // An order without a trade number can only be checked by its id.
            val result = if (checking.isNotBlank()) fetchCheckoutStatus(checking, verifyOrder)
            else api.checkOrder(tokens?.access.orEmpty(), payment.order).status
            // Whatever branch follows, the order view shows this status from now on instead of the
            // order's own.
            status.value = result
            // A copy with the new status lets Order's complete and payable decide the outcome.
            val checked = payment.order.copy(status = result)
            when {
                checked.complete -> {
                    // Clearing the order returns the page to the form, and onReload lets the
                    // caller refresh the balance shown at the top.
                    order.value = null
                    onReload()
                    BillingDialog("充值成功", "${checked.amount} ${checked.currency} 已充值到账户余额。")
                }
                checked.payable -> BillingDialog("尚未支付", "订单还没有支付，付款完成后请再检查一次。")
                else -> BillingDialog("订单未完成", "订单状态：$result，请重新下单。")
            }
        } catch (error: CancellationException) {
            // Rethrown so a cancelled check produces no dialog; the finally block still clears
            // trade.
            throw error
        } catch (error: Exception) {
            // The api's own message when it is an ApiFailure, otherwise a fixed network hint.
            BillingDialog("无法检查支付状态", (error as? ApiFailure)?.message ?: "请检查网络后重试")
        } finally {
            // Runs on success, on failure and on cancellation, so the check button is always
            // enabled again.
            trade.value = null
        }
    }
    fun createOrder() {
        // Returns without a message when the list is not loaded or no method is chosen; the button
        // is disabled in those cases anyway.
        val method = methods?.firstOrNull { it.id == methodId } ?: return
        val access = tokens?.access ?: return
        // Example: " 12.50 " parses to 12.50, while "abc" or an empty field gives null, which
        // leads to the limits message.
        val value = amount.trim().toBigDecimalOrNull()
        // The amount is checked before any request, so a refused one never reaches the relay.
        if (value == null || !method.accepts(value)) {
            // The message comes from the method's limits, so it names the range that applies to
            // the chosen method.
            message = method.limits()
            return
        }
        message = null
        // Set before launch so the button is disabled before the request can start a second time.
        busy = true
        scope.launch {
            try {
                // A new order resets the last status, the notice and the QR save text, so nothing
                // from an earlier order carries over.
                order.value = PaymentOrder(api.createOrder(access, value, method.id), method)
                status.value = null
                notice.value = null
                qrNotice.value = ""
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // On failure the order stays null, so the form stays up with this message.
                message = (error as? ApiFailure)?.message ?: "创建订单失败，请检查网络后重试"
            } finally {
                // Cleared in finally, so a failed or cancelled request re-enables the form.
                busy = false
            }
        }
    }
    // The wallet app is tried first; where the hand-off gives no target the link opens in the pay page.
    fun payByLink(payment: PaymentOrder) {
        // A null target, or a wallet that cannot be opened, falls back to loading the order's link
        // in the pay page.
        val target = alipayHandoff(payment.order.url, payment.trustedProvider)
        if (target == null || !openWallet(context, target)) pay.value = LinkPay(payment.order.url)
    }
    /**
     * Back first closes the pay page and leaves the checkout only when no pay page is open.
     */
    BackHandler { if (pay.value != null) pay.value = null else onBack() }
    /**
     * Composed before the pay check below, so a dialog also shows over the pay page.
     */
    dialog.value?.let { shown ->
        AlertDialog(
            onDismissRequest = { dialog.value = null },
            confirmButton = { TextButton(onClick = { dialog.value = null }) { Text("知道了") } },
            title = { Text(shown.title) },
            text = { Text(shown.text) },
        )
    }
    pay.value?.let { link ->
        LinkPayPage(link, onResult) { pay.value = null }
        // Returning here skips the form and order views while the pay page is open.
        return
    }
    PageColumn("充值") {
        // Two decimals: a balance of 3.456 shows as 3.46.
        Text(text = "当前余额：${"%.2f".format(user.balance)}", color = MaterialTheme.colorScheme.onSurfaceVariant)
        val payment = order.value
        if (payment == null) {
            val loaded = methods
            when {
                // Loading means no list and no message; no list but a message means the load
                // failed and a retry is offered.
                loaded == null && message == null -> Text("正在加载支付方式…", color = MaterialTheme.colorScheme.onSurfaceVariant)
                loaded == null -> OutlinedButton(onClick = { attempt++ }) { Text("重试") }
                // A loaded but empty list means recharging is not open on the site.
                loaded.isEmpty() -> Text("站点暂未开放充值。", color = MaterialTheme.colorScheme.error)
                else -> {
                    loaded.forEach { method ->
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .selectable(selected = method.id == methodId, enabled = !busy) {
                                    methodId = method.id
                                    message = null
                                },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // onClick is null so the row's selectable handles the tap and the
                            // button only reflects it.
                            RadioButton(selected = method.id == methodId, onClick = null)
                            Text(method.name, color = MaterialTheme.colorScheme.onBackground)
                        }
                    }
                    OutlinedTextField(
                        value = amount,
                        onValueChange = {
                            amount = it
                            message = null
                        },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("充值金额") },
                        enabled = !busy,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        singleLine = true,
                    )
                }
            }
            // The message shows in every form state, including the failed load above the retry
            // button.
            message?.let { Text(text = it, color = MaterialTheme.colorScheme.error, fontSize = 14.sp) }
            // The create button shows only when at least one method is loaded.
            if (!loaded.isNullOrEmpty()) {
                Button(
                    onClick = ::createOrder,
                    modifier = Modifier.fillMaxWidth().height(50.dp),
                    enabled = !busy && methodId != null,
                ) { Text(if (busy) "正在创建订单…" else "创建订单") }
            }
        } else {
            val current = payment.order
            // A blank trade number falls back to the order's numeric id.
            Text("订单号：${current.trade.ifBlank { current.id.toString() }}", color = MaterialTheme.colorScheme.onBackground)
            Text("金额：${current.amount} ${current.currency}", color = MaterialTheme.colorScheme.onBackground)
            // The last checked status wins over the status the order was created with; both go
            // through statusLabel.
            Text("状态：${statusLabel(status.value ?: current.status)}", color = MaterialTheme.colorScheme.onSurfaceVariant)
            // Without a URL only the QR image, if any, and the status check are offered.
            if (current.url.isNotBlank()) {
                Button(onClick = { payByLink(payment) }, modifier = Modifier.fillMaxWidth().height(50.dp)) {
                    Text("打开${payment.method.name}付款")
                }
            }
            // Decoded once for each QR string; if qrCodeBytes gives null or the bytes do not
            // decode, there is no image and no save button.
            val qr = remember(current.qr) {
                qrCodeBytes(current.qr)?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }?.asImageBitmap()
            }
            if (qr != null) {
                Image(qr, "付款二维码", Modifier.size(220.dp).align(Alignment.CenterHorizontally))
                OutlinedButton(
                    onClick = { scope.launch { saveQrCodeAndNotify(context, current.qr, qrNotice) } },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("保存二维码到相册") }
                if (qrNotice.value.isNotBlank()) Text(qrNotice.value, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
            }
            notice.value?.let { Text(text = it, color = MaterialTheme.colorScheme.error, fontSize = 14.sp) }
            // Sets the trade to check; a blank trade is still non-null, so the status effect runs
            // and checks the order by its id instead.
            Button(
                onClick = { trade.value = current.trade },
                modifier = Modifier.fillMaxWidth().height(50.dp),
                enabled = trade.value == null,
            ) { Text(if (trade.value == null) "检查支付状态" else "正在检查…") }
            // Drops the order locally and shows the form again, with the method and amount still
            // filled in.
            TextButton(onClick = { order.value = null }, modifier = Modifier.align(Alignment.CenterHorizontally)) {
                Text("重新下单")
            }
        }
        TextButton(onClick = onBack, modifier = Modifier.align(Alignment.CenterHorizontally)) { Text("返回设置") }
    }
}

/**
 * Web pages load in place; app links and the order's return page go to onResult. The page's DOM
 * storage is cleared once it closes, so nothing of the payment stays in the app's WebViews.
 */
@Composable
private fun LinkPayPage(link: LinkPay, onResult: (String) -> Unit, onClose: () -> Unit) {
    // Lets the WebView client, which is made once, call the newest onResult.
    val handler = rememberUpdatedState(onResult)
    // Keyed on the link, so a new link disposes the old effect, which clears the storage.
    DisposableEffect(link) { ClearWebStorageOnDispose() }
    Column(Modifier.fillMaxSize()) {
        TextButton(onClick = onClose) { Text("关闭付款页面") }
        AndroidView(
            factory = { context ->
                WebView(context).apply {
                    // Script and DOM storage are on while the page is open; the dispose effect
                    // above clears the storage afterwards.
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    webViewClient = object : WebViewClient() {
                        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                            val url = request.url
                            if ((url.scheme == "http" || url.scheme == "https") && url.path != "/payment/result") return false
                            handler.value(url.toString())
                            return true
                        }
                    }
                    // Loaded once, in the factory; later recompositions reuse the same WebView.
                    loadUrl(link.url)
                }
            },
            modifier = Modifier.fillMaxSize(),
            onRelease = WebView::destroy,
        )
    }
}

/**
 * An empty status or PENDING reads as awaiting payment, COMPLETED as done, and any other status is
 * shown as the raw string.
 */
private fun statusLabel(status: String): String = when (status) {
    "", "PENDING" -> "待支付"
    "COMPLETED" -> "已完成"
    else -> status
}

/**
 * What a refused amount is told: the method's limits (a max of zero or below means none), in two
 * decimals at most.
 */
private fun PaymentMethod.limits(): String =
    if (max.signum() > 0) "${name}单笔金额为 ${min.toPlainString()}–${max.toPlainString()} $currency，最多两位小数"
    else "${name}单笔金额至少 ${min.toPlainString()} $currency，最多两位小数"
