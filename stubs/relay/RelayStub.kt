/*
 * Stand-in for the relay site that RelayApi talks to (https://chat-relay.example), which can't be
 * had here: a small HTTP server for runs and tests on this machine. It answers every call RelayApi
 * and AppUpdates make, with state kept in memory (accounts, tokens that expire, mailed codes, reset
 * links, orders). Site settings, seed accounts, groups, models, payment methods and the release are
 * read from relay-data.json beside it. Mail is "delivered" by printing it (see `log`). The model is
 * a plain stand-in whose reply is computed from the request; billing is a stand-in too: orders stay
 * unpaid (PENDING).
 */
package com.prinorio.relay

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.InetSocketAddress
import java.net.URLEncoder
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import org.json.JSONArray
import org.json.JSONObject

private const val SUMMARY_INSTRUCTION = "把以上历史压缩成可接续的对话摘要"
private const val SUMMARY_PREFIX = "较早对话摘要"
private const val SUMMARY_REQUEST = "请将下一条消息中的较早对话摘要作为历史参考。"
private const val COMPLETIONS = "/v1/chat/completions"
private const val RESPONSES = "/v1/responses"
private const val MESSAGES = "/v1/messages"

/** A refused call: panel calls answer `{code, message, reason}`, model calls `{error: {...}}`. */
private class Refusal(val status: Int, message: String, val reason: String, val param: String = "") : Exception(message)

private fun obj(vararg fields: Pair<String, Any?>): JSONObject =
    JSONObject().also { result -> fields.forEach { (key, value) -> result.put(key, value ?: JSONObject.NULL) } }

private fun JSONArray?.objects(): List<JSONObject> =
    if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }

/** The app's own estimate (ContextCompaction.estimateTextTokens), so both sides count alike. */
private fun tokens(text: String): Long {
    var count = 0L
    var latin = 0
    for (char in text) {
        if (char in 'A'..'Z' || char in 'a'..'z' || char == ' ') latin++ else {
            count += (latin + 2L) / 3 + 1
            latin = 0
        }
    }
    return count + (latin + 2L) / 3
}

/** The first [width] code points of one line of [text], with an ellipsis when cut. */
private fun clip(text: String, width: Int): String {
    val line = text.trim().replace(Regex("\\s+"), " ")
    if (line.codePointCount(0, line.length) <= width) return line
    return line.substring(0, line.offsetByCodePoints(0, width)) + "…"
}

/** Splits [text] into stream pieces of a few code points, never inside a surrogate pair. */
private fun pieces(text: String, size: Int = 6): List<String> {
    val result = mutableListOf<String>()
    var start = 0
    while (start < text.length) {
        val end = runCatching { text.offsetByCodePoints(start, size) }.getOrDefault(text.length)
        result += text.substring(start, end)
        start = end
    }
    return result
}

/** Cuts [text] until it costs at most [limit] tokens. */
private fun fit(text: String, limit: Long): String {
    var end = text.length
    while (end > 0 && tokens(text.substring(0, end)) > limit) end = if (text[end - 1].isLowSurrogate() && end > 1) end - 2 else end - 1
    return text.substring(0, end)
}

private class Account(
    val id: Long, val email: String, val name: String, var password: String,
    val balance: Double, val twoFactor: Boolean, var forbidden: Set<Long>,
) {
    fun json() = obj(
        "id" to id, "email" to email, "username" to name, "balance" to balance,
        "role" to "user", "status" to "active", "totp_enabled" to twoFactor,
    )
}

private class Session(val account: Account, val expires: Long)

private class Pending(val account: Account?, val code: String, val expires: Long, val sent: Long = System.currentTimeMillis())

private class Order(
    val id: Long, val trade: String, val account: Account, val amount: BigDecimal, val pay: BigDecimal,
    val method: String, val currency: String, val url: String, val qr: String,
) {
    fun json() = obj(
        "order_id" to id, "id" to id, "out_trade_no" to trade, "pay_url" to url, "qr_code" to qr,
        "amount" to amount.toPlainString(), "pay_amount" to pay.toPlainString(), "currency" to currency,
        "payment_type" to method, "order_type" to "balance", "status" to "PENDING",
    )
}

/** One message of a chat request as the stand-in model reads it. */
private class Turn(val role: String, val text: String, val media: List<String>, val cost: Long)

/** What the stand-in model answers. Reasoning is split around the search step for DeepSeek tools. */
private class Reply(
    val text: String, val thinkBefore: String, val thinkAfter: String, val query: String,
    val sources: List<JSONObject>, val finish: String, val input: Long, val output: Long,
) {
    val reasoning get() = thinkBefore + thinkAfter
    val reasoningTokens get() = tokens(reasoning)
    val complete get() = finish == "stop"
}

class RelayStub(dataFile: File = File("stubs/relay/relay-data.json")) {
    private val data = JSONObject(dataFile.readText())
    private val random = SecureRandom()
    private val lines = mutableListOf<String>()
    private val accounts = linkedMapOf<String, Account>()
    private val access = hashMapOf<String, Session>()
    private val refresh = hashMapOf<String, Account>()
    private val logins = hashMapOf<String, Pending>()
    private val codes = hashMapOf<String, Pending>()
    private val resets = hashMapOf<String, Pending>()
    private val orders = mutableListOf<Order>()
    private val groups = data.getJSONArray("groups").objects()
    private val ttl = data.optLong("access_token_ttl_seconds", 900)
    private val delay = data.optLong("stream_delay_ms", 10)
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    private var origin = ""

    /** Every line the stub printed: requests, mails with codes and reset links, orders. */
    val log: List<String> get() = synchronized(lines) { lines.toList() }

    init {
        for (seed in data.getJSONArray("accounts").objects()) {
            val forbidden = seed.optJSONArray("forbidden_groups")
            accounts[seed.getString("email").lowercase()] = Account(
                seed.getLong("id"), seed.getString("email"), seed.optString("username"), seed.getString("password"),
                seed.optDouble("balance", 0.0), seed.optBoolean("two_factor"),
                (0 until (forbidden?.length() ?: 0)).map { forbidden!!.getLong(it) }.toSet(),
            )
        }
    }

    fun start(port: Int = 0): String {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        val pool = Executors.newCachedThreadPool { Thread(it, "relay-stub").apply { isDaemon = true } }
        http.executor = pool
        http.createContext("/") { exchange -> handle(exchange) }
        http.start()
        server = http
        executor = pool
        origin = "http://127.0.0.1:${http.address.port}"
        return origin
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
    }

    /** Makes every access token issued so far expire now, so the refresh path can be run at once. */
    fun expireAccessTokens() = synchronized(this) { access.replaceAll { _, session -> Session(session.account, 0) } }

    /** Takes a group away from a signed-in account: its list leaves it out and model calls to it are refused. */
    fun forbidGroup(email: String, groupId: Long) = synchronized(this) { accounts.getValue(email.lowercase()).forbidden += groupId }

    private fun say(line: String) {
        synchronized(lines) { lines += line }
        println("[relay] $line")
    }

    private fun hex(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private fun code() = "%06d".format(random.nextInt(1_000_000))

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val modelCall = Regex("/api/v1/jingyi/groups/(\\d+)(/v1/.+)").matchEntire(path)
        try {
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8).let { raw ->
                if (raw.isBlank()) JSONObject() else runCatching { JSONObject(raw) }.getOrElse { throw Refusal(400, "请求体不是 JSON", "INVALID_JSON") }
            }
            when {
                path == "/config.js" -> send(exchange, 200, releaseConfig(), "application/javascript; charset=utf-8")
                path.startsWith("/pay/") -> send(exchange, 200, payPage(path.removePrefix("/pay/")), "text/html; charset=utf-8")
                modelCall != null -> model(exchange, modelCall.groupValues[1].toLong(), modelCall.groupValues[2], body)
                path.startsWith("/api/v1/") -> {
                    val answer = synchronized(this) { panel(exchange, "${exchange.requestMethod} ${path.removePrefix("/api/v1")}", body) }
                    send(exchange, 200, obj("code" to 0, "message" to "success", "data" to answer).toString())
                }
                else -> throw Refusal(404, "接口不存在", "NOT_FOUND")
            }
        } catch (refusal: Refusal) {
            // Model calls get OpenAI's error shape on every route, /v1/messages included.
            // Anthropic's own API answers {type: "error", error: {type, message}}, with no code or
            // param.
            val error = if (modelCall != null) {
                obj("error" to obj("message" to refusal.message, "type" to "invalid_request_error", "code" to refusal.reason, "param" to refusal.param))
            } else {
                obj("code" to refusal.status, "message" to refusal.message, "reason" to refusal.reason)
            }
            runCatching { send(exchange, refusal.status, error.toString()) }
        } catch (closed: IOException) {
            // The client went away (for example it stopped a stream): nothing more to write.
        } catch (error: Exception) {
            runCatching { send(exchange, 500, obj("code" to 500, "message" to "中转站内部错误：$error").toString()) }
        } finally {
            exchange.close()
            say("${exchange.requestMethod} $path ${exchange.responseCode}")
        }
    }

    private fun send(exchange: HttpExchange, status: Int, text: String, type: String = "application/json; charset=utf-8") {
        val bytes = text.toByteArray()
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    // ---- Accounts, settings, groups and payment (the `{code, message, data}` panel) ----

    private val settings get() = data.getJSONObject("settings")

    private fun panel(exchange: HttpExchange, route: String, body: JSONObject): Any? = when (route) {
        "GET /settings/public" -> JSONObject(settings.toString())
        "POST /auth/login" -> login(body)
        "POST /auth/login/2fa" -> {
            val pending = logins[body.optString("temp_token")]?.takeIf { it.expires > System.currentTimeMillis() }
                ?: throw Refusal(401, "登录验证已过期，请重新登录", "INVALID_TEMP_TOKEN")
            if (body.optString("totp_code").trim() != pending.code) throw Refusal(400, "验证码错误", "INVALID_TOTP_CODE")
            logins.remove(body.optString("temp_token"))
            signedIn(pending.account!!)
        }
        "POST /auth/send-verify-code" -> sendCode(body.optString("email").trim())
        "POST /auth/register" -> register(body)
        "POST /auth/forgot-password" -> forgotPassword(body.optString("email").trim())
        "POST /auth/reset-password" -> resetPassword(body)
        "POST /auth/refresh" -> {
            val account = refresh.remove(body.optString("refresh_token"))
                ?: throw Refusal(401, "登录状态已失效，请重新登录", "INVALID_REFRESH_TOKEN")
            tokens(account)
        }
        "POST /auth/logout" -> {
            refresh.remove(body.optString("refresh_token"))
            bearer(exchange)?.let(access::remove)
            null
        }
        "GET /user/profile" -> authorize(exchange).json()
        "GET /jingyi/groups" -> {
            val account = authorize(exchange)
            JSONArray(groups.filter { it.getLong("id") !in account.forbidden }.map { obj("id" to it.getLong("id"), "name" to it.getString("name"), "description" to it.optString("description"), "platform" to it.optString("platform"), "status" to "active") })
        }
        "GET /payment/checkout-info" -> {
            authorize(exchange)
            JSONObject(data.getJSONObject("payment").toString())
        }
        "POST /payment/orders" -> createOrder(authorize(exchange), body)
        "POST /payment/orders/verify" -> {
            val account = authorize(exchange)
            orders.firstOrNull { it.trade == body.optString("out_trade_no") && it.account === account }?.json()
                ?: throw Refusal(404, "订单不存在", "ORDER_NOT_FOUND")
        }
        else -> {
            val id = Regex("GET /payment/orders/(\\d+)").matchEntire(route)?.groupValues?.get(1)?.toLong()
                ?: throw Refusal(404, "接口不存在", "NOT_FOUND")
            val account = authorize(exchange)
            orders.firstOrNull { it.id == id && it.account === account }?.json() ?: throw Refusal(404, "订单不存在", "ORDER_NOT_FOUND")
        }
    }

    private fun bearer(exchange: HttpExchange): String? =
        exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()?.takeIf(String::isNotBlank)

    private fun authorize(exchange: HttpExchange): Account {
        val session = bearer(exchange)?.let(access::get) ?: throw Refusal(401, "未登录或登录凭证无效", "INVALID_TOKEN")
        if (session.expires <= System.currentTimeMillis()) throw Refusal(401, "登录凭证已过期", "TOKEN_EXPIRED")
        return session.account
    }

    private fun tokens(account: Account): JSONObject {
        val accessToken = "at_" + hex(24)
        val refreshToken = "rt_" + hex(24)
        access[accessToken] = Session(account, System.currentTimeMillis() + ttl * 1000)
        refresh[refreshToken] = account
        return obj("access_token" to accessToken, "refresh_token" to refreshToken, "expires_in" to ttl, "token_type" to "Bearer")
    }

    private fun signedIn(account: Account) = tokens(account).put("user", account.json())

    private fun checkAgreement(body: JSONObject) {
        if (settings.optBoolean("login_agreement_enabled") && body.optString("login_agreement_revision") != settings.optString("login_agreement_revision")) {
            throw Refusal(400, "请先阅读并同意最新的站点协议", "LOGIN_AGREEMENT_REQUIRED")
        }
    }

    private fun login(body: JSONObject): JSONObject {
        checkAgreement(body)
        val account = accounts[body.optString("email").trim().lowercase()]
        if (account == null || account.password != body.optString("password")) throw Refusal(401, "邮箱或密码错误", "INVALID_CREDENTIALS")
        if (!account.twoFactor) return signedIn(account)
        val temp = hex(32)
        val pending = Pending(account, code(), System.currentTimeMillis() + 5 * 60_000)
        logins[temp] = pending
        say("2fa code for ${account.email}: ${pending.code}")
        return obj("requires_2fa" to true, "temp_token" to temp, "user_email_masked" to account.email.replaceBefore('@', account.email.take(1) + "***"))
    }

    private fun checkEmail(email: String) {
        if (!Regex("[^\\s@]+@[^\\s@]+\\.[^\\s@]+").matches(email)) throw Refusal(400, "邮箱格式不正确", "INVALID_EMAIL")
    }

    private fun checkRegistration(email: String) {
        if (!settings.optBoolean("registration_enabled")) throw Refusal(403, "站点暂未开放注册", "REGISTRATION_DISABLED")
        checkEmail(email)
        val suffixes = settings.optJSONArray("registration_email_suffix_whitelist")
        val allowed = (0 until (suffixes?.length() ?: 0)).map { suffixes!!.optString(it).trim().removePrefix("@").lowercase() }.filter(String::isNotBlank)
        if (allowed.isNotEmpty() && email.substringAfterLast('@').lowercase() !in allowed) throw Refusal(400, "此邮箱后缀暂不支持注册", "EMAIL_SUFFIX_NOT_ALLOWED")
        if (email.lowercase() in accounts) throw Refusal(409, "该邮箱已注册", "EMAIL_EXISTS")
    }

    private fun sendCode(email: String): JSONObject {
        checkRegistration(email)
        val now = System.currentTimeMillis()
        codes[email.lowercase()]?.let { previous ->
            val wait = 60 - (now - previous.sent) / 1000
            if (wait > 0) throw Refusal(429, "发送过于频繁，请 $wait 秒后再试", "TOO_MANY_REQUESTS")
        }
        val pending = Pending(null, code(), now + 10 * 60_000)
        codes[email.lowercase()] = pending
        say("mail to $email: verify code ${pending.code}")
        return obj("message" to "验证码已发送", "countdown" to 60)
    }

    private fun register(body: JSONObject): JSONObject {
        val email = body.optString("email").trim()
        checkRegistration(email)
        checkAgreement(body)
        if (settings.optBoolean("invitation_code_enabled") && body.optString("invitation_code").isBlank()) throw Refusal(400, "请填写邀请码", "INVITATION_CODE_REQUIRED")
        val password = body.optString("password")
        if (password.codePointCount(0, password.length) < 6) throw Refusal(400, "密码至少需要 6 个字符", "PASSWORD_TOO_SHORT")
        if (settings.optBoolean("email_verify_enabled")) {
            val pending = codes[email.lowercase()]
            if (pending == null || pending.expires <= System.currentTimeMillis() || pending.code != body.optString("verify_code").trim()) {
                throw Refusal(400, "验证码错误或已过期", "INVALID_VERIFY_CODE")
            }
            codes.remove(email.lowercase())
        }
        val account = Account((accounts.values.maxOfOrNull { it.id } ?: 0) + 1, email, email.substringBefore('@'), password, 0.0, false, emptySet())
        accounts[email.lowercase()] = account
        say("registered ${account.email} as user ${account.id}")
        return signedIn(account)
    }

    private fun forgotPassword(email: String): JSONObject {
        if (!settings.optBoolean("password_reset_enabled")) throw Refusal(403, "站点未开放找回密码", "PASSWORD_RESET_DISABLED")
        checkEmail(email)
        val now = System.currentTimeMillis()
        resets[email.lowercase()]?.let { previous ->
            val wait = 60 - (now - previous.sent) / 1000
            if (wait > 0) throw Refusal(429, "发送过于频繁，请 $wait 秒后再试", "TOO_MANY_REQUESTS")
        }
        // Unknown addresses get the same answer, so the call does not tell which accounts exist.
        accounts[email.lowercase()]?.let { account ->
            val pending = Pending(account, hex(32), now + 30 * 60_000)
            resets[email.lowercase()] = pending
            val link = "https://service.example/reset-password?email=${URLEncoder.encode(account.email, "UTF-8")}&token=${pending.code}"
            say("mail to ${account.email}: reset link $link")
        }
        return obj("message" to "如果该邮箱已注册，重置邮件将很快送达")
    }

    private fun resetPassword(body: JSONObject): JSONObject? {
        val email = body.optString("email").trim().lowercase()
        val pending = resets[email]
        if (pending == null || pending.expires <= System.currentTimeMillis() || pending.code != body.optString("token")) {
            throw Refusal(400, "重置链接无效或已过期", "INVALID_RESET_TOKEN")
        }
        val password = body.optString("new_password")
        if (password.codePointCount(0, password.length) < 6) throw Refusal(400, "新密码至少需要 6 个字符", "PASSWORD_TOO_SHORT")
        resets.remove(email)
        val account = pending.account!!
        account.password = password
        // A reset signs the account out everywhere.
        access.values.removeIf { it.account === account }
        refresh.values.removeIf { it === account }
        say("password reset for ${account.email}")
        return null
    }

    private fun createOrder(account: Account, body: JSONObject): JSONObject {
        val methodId = body.optString("payment_type")
        val method = data.getJSONObject("payment").optJSONObject("methods")?.optJSONObject(methodId)
            ?.takeIf { it.optBoolean("available") } ?: throw Refusal(400, "不支持的支付方式", "PAYMENT_METHOD_UNAVAILABLE")
        val amount = body.optString("amount").toBigDecimalOrNull() ?: throw Refusal(400, "金额格式不正确", "INVALID_AMOUNT")
        val min = method.optString("single_min").toBigDecimalOrNull() ?: BigDecimal.ZERO
        val max = method.optString("single_max").toBigDecimalOrNull() ?: BigDecimal.ZERO
        if (amount.signum() <= 0 || amount < min || (max.signum() > 0 && amount > max) || amount.stripTrailingZeros().scale() > 2) {
            throw Refusal(400, "充值金额不在允许范围内", "INVALID_AMOUNT")
        }
        val fee = method.optString("fee_rate").toBigDecimalOrNull() ?: BigDecimal.ZERO
        val pay = amount.multiply(BigDecimal.ONE + fee.movePointLeft(2)).setScale(2, RoundingMode.HALF_UP)
        val id = orders.size + 1L
        val trade = "PR%d%04d".format(System.currentTimeMillis(), id)
        val url = "$origin/pay/$trade"
        val order = Order(id, trade, account, amount.setScale(2, RoundingMode.HALF_UP), pay, methodId, method.optString("currency", "CNY"), url, qrPng(url))
        orders += order
        say("order $trade for ${account.email}: ${order.pay.toPlainString()} ${order.currency} via $methodId (unpaid, billing stand-in)")
        return order.json()
    }

    /** The pay link as a QR code: zxing draws the matrix, written here as a grey-scale PNG. */
    private fun qrPng(text: String): String {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0)
        val scale = 6
        val width = matrix.width * scale
        val height = matrix.height * scale
        val pixels = ByteArrayOutputStream()
        DeflaterOutputStream(pixels).use { out ->
            for (y in 0 until height) {
                out.write(0)
                for (x in 0 until width) out.write(if (matrix.get(x / scale, y / scale)) 0 else 255)
            }
        }
        val png = ByteArrayOutputStream()
        val stream = DataOutputStream(png)
        stream.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
        fun chunk(type: String, content: ByteArray) {
            val typed = type.toByteArray() + content
            stream.writeInt(content.size)
            stream.write(typed)
            stream.writeInt(CRC32().apply { update(typed) }.value.toInt())
        }
        val header = ByteArrayOutputStream().also { DataOutputStream(it).apply { writeInt(width); writeInt(height); write(byteArrayOf(8, 0, 0, 0, 0)) } }
        chunk("IHDR", header.toByteArray())
        chunk("IDAT", pixels.toByteArray())
        chunk("IEND", ByteArray(0))
        return "data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray())
    }

    private fun payPage(trade: String): String {
        val order = synchronized(this) { orders.firstOrNull { it.trade == trade } } ?: throw Refusal(404, "订单不存在", "ORDER_NOT_FOUND")
        return "<!doctype html><meta charset=utf-8><title>付款</title><p>订单 ${order.trade}：${order.pay.toPlainString()} ${order.currency}，待支付。</p>" +
            "<p>这是中转站替身的付款页，不会真正收款，订单保持未支付。</p>"
    }

    private fun releaseConfig(): String {
        val release = data.getJSONObject("release")
        return "// Release config served by the relay stand-in (stubs/relay).\n" +
            "window.JINGYI_CONFIG = {\n  version: \"${release.getString("version")}\",\n  downloadUrl: \"${release.getString("downloadUrl")}\"\n};\n"
    }

    // ---- Models and chat (OpenAI / Anthropic shapes under /jingyi/groups/{id}) ----

    private fun model(exchange: HttpExchange, groupId: Long, route: String, body: JSONObject) {
        val account = synchronized(this) { authorize(exchange) }
        val group = groups.firstOrNull { it.getLong("id") == groupId } ?: throw Refusal(404, "分组不存在", "GROUP_NOT_FOUND")
        if (groupId in account.forbidden) throw Refusal(403, "当前账号无权使用该分组", "JINGYI_GROUP_FORBIDDEN")
        val models = group.getJSONArray("models").objects()
        if (exchange.requestMethod == "GET" && route == "/v1/models") {
            // Each entry carries context_window and no created time. OpenAI's model list entries
            // give id, object, created and owned_by.
            val list = models.map { obj("id" to it.getString("id"), "object" to "model", "owned_by" to group.optString("platform"), "context_window" to it.optLong("context_window")) }
            return send(exchange, 200, obj("object" to "list", "data" to JSONArray(list)).toString())
        }
        if (exchange.requestMethod != "POST" || route !in setOf(COMPLETIONS, RESPONSES, MESSAGES)) throw Refusal(404, "接口不存在", "not_found")
        if (route == MESSAGES && exchange.requestHeaders.getFirst("anthropic-version").isNullOrBlank()) throw Refusal(400, "缺少 anthropic-version 请求头", "invalid_request_error")
        val name = body.optString("model")
        val window = models.firstOrNull { it.getString("id") == name }?.optLong("context_window")
            ?: throw Refusal(404, "分组中没有模型 $name", "model_not_found", "model")
        val turns = turns(route, body)
        // For /v1/messages the cap is optional here, though Anthropic requires max_tokens. For
        // chat completions only max_tokens is read, so OpenAI's max_completion_tokens is ignored
        // and the output stays uncapped.
        val maxOut = body.optLong(if (route == RESPONSES) "max_output_tokens" else "max_tokens").takeIf { it > 0 }
        val input = turns.sumOf { it.cost }
        if (input + (maxOut ?: 0) > window) {
            throw Refusal(400, "This model's maximum context length is $window tokens. However, you requested ${input + (maxOut ?: 0)} tokens ($input in the messages, ${maxOut ?: 0} in the completion).", "context_length_exceeded", "messages")
        }
        val deep = when (route) {
            COMPLETIONS -> body.optJSONObject("thinking")?.optString("type") == "enabled" ||
                body.optString("reasoning_effort", "none") != "none" || name.endsWith("reasoner", true)
            RESPONSES -> body.optJSONObject("reasoning")?.optString("effort", "none").let { it != null && it != "none" }
            else -> body.optJSONObject("thinking")?.optString("type") == "enabled"
        }
        val tools = body.optJSONArray("tools").objects().map { it.optString("type") }
        val web = tools.any { it == "deepseek_web_search" || it == "web_search" || it.startsWith("web_search_") }
        val reply = answer(name, turns, deep, web, maxOut, input)
        val stream = body.optBoolean("stream")
        when (route) {
            COMPLETIONS -> completions(exchange, name, reply, stream)
            RESPONSES -> responses(exchange, name, reply, stream)
            else -> messages(exchange, name, reply, stream)
        }
    }

    private fun turns(route: String, body: JSONObject): List<Turn> {
        // Responses input must be an array here. OpenAI also accepts a plain string, which this
        // stub refuses with a 400.
        val items = body.optJSONArray(if (route == RESPONSES) "input" else "messages") ?: throw Refusal(400, "请求缺少消息", "invalid_request_error", "messages")
        // Only a top-level system string is read. The Responses API's instructions field is
        // ignored, and a system given as Anthropic's block array is read as its JSON text.
        val system = body.optString("system").takeIf(String::isNotBlank)?.let { listOf(Turn("system", it, emptyList(), 8 + tokens(it))) }.orEmpty()
        return system + items.objects().map { item ->
            val text = StringBuilder()
            val media = mutableListOf<String>()
            var cost = 8L
            when (val content = item.opt("content")) {
                is String -> text.append(content)
                is JSONArray -> for (block in content.objects()) {
                    when (block.optString("type")) {
                        "text", "input_text", "output_text" -> text.append(block.optString("text"))
                        else -> mediaBlock(block)?.let { (label, price) -> media += label; cost += price }
                    }
                }
            }
            // Text attachments arrive inline in the text as "附件 name" sections.
            Regex("\n\n附件 ([^\n]+)\n").findAll(text).forEach { media += it.groupValues[1] }
            cost += tokens(text.toString()) + tokens(item.optJSONArray("server_tool_calls")?.toString().orEmpty()) + tokens(item.optString("reasoning_content"))
            Turn(item.optString("role"), text.toString(), media, cost)
        }
    }

    /** A media block's label (name, type, size) and its token price, as the app estimates it. */
    private fun mediaBlock(block: JSONObject): Pair<String, Long>? {
        val type = block.optString("type")
        val file = block.optJSONObject("file") ?: block
        val source = block.optJSONObject("source")
        val (mime, encoded) = when {
            source != null -> source.optString("media_type") to source.optString("data")
            else -> {
                val url = block.optJSONObject("image_url")?.optString("url") ?: block.optString("image_url").ifBlank { file.optString("file_data") }
                val match = Regex("data:([^;,]+);base64,(.*)", RegexOption.DOT_MATCHES_ALL).matchEntire(url) ?: return null
                match.groupValues[1] to match.groupValues[2]
            }
        }
        val size = runCatching { Base64.getDecoder().decode(encoded).size.toLong() }.getOrElse { throw Refusal(400, "附件数据不是有效的 base64", "invalid_request_error") }
        val image = mime.startsWith("image/") || type == "image" || type == "image_url" || type == "input_image"
        val name = file.optString("filename").ifBlank { if (image) "图片" else "文件" }
        return "$name（$mime，$size 字节）" to if (image) 4_096L else (size / 12).coerceIn(1_024L, 120_000L)
    }

    /** The stand-in model: it answers about the last user message, or summarizes when asked to compact. */
    private fun answer(model: String, turns: List<Turn>, deep: Boolean, web: Boolean, maxOut: Long?, input: Long): Reply {
        val last = turns.lastOrNull { it.role == "user" }
        val prompt = last?.text.orEmpty().trim()
        if (prompt.startsWith(SUMMARY_INSTRUCTION)) {
            val history = turns.filter { it !== last && it.role != "system" && it.text != SUMMARY_REQUEST }
            return finish(summary(history, minOf(maxOut ?: Long.MAX_VALUE, maxOf(history.sumOf { it.cost } / 2, 16))), "", "", "", emptyList(), maxOut, input)
        }
        val media = last?.media.orEmpty()
        val excerpt = clip(prompt.substringBefore("\n\n附件 "), 60)
        val query = clip(prompt.substringBefore("\n\n附件 "), 30).removeSuffix("…")
        val sources = if (web && query.isNotBlank()) search(query) else emptyList()
        val before = if (deep && sources.isNotEmpty()) "这个问题需要查证，先搜索「$query」。" else ""
        val after = if (!deep) "" else buildString {
            append("用户问的是「$excerpt」。")
            if (media.isNotEmpty()) append("需要结合附件 ${media.joinToString("、")}。")
            if (sources.isNotEmpty()) append("搜索读到 ${sources.size} 条结果，引用它们作答。")
            append("按要点直接回答。")
        }
        val text = buildString {
            append("（$model 替身回复）你说的是「$excerpt」，共 ${prompt.codePointCount(0, prompt.length)} 个字符。")
            if (media.isNotEmpty()) append("我收到了 ${media.size} 个附件：${media.joinToString("、")}。")
            val earlier = turns.count { it.role == "user" && it.text != SUMMARY_REQUEST } - 1
            if (earlier > 0) append("此前对话里还有 $earlier 条提问。")
            if (turns.any { it.role == "assistant" && it.text.startsWith(SUMMARY_PREFIX) }) append("我参考了较早对话摘要。")
            if (sources.isNotEmpty()) append("搜索「$query」找到 ${sources.size} 条结果：" + sources.mapIndexed { i, s -> "[${i + 1}] ${s.getString("title")}" }.joinToString("；") + "。")
            if (deep) append("以上已经过深度思考。")
        }
        return finish(text, before, after, query, sources, maxOut, input)
    }

    /** Applies the output cap: reasoning is counted first, and a cut reply finishes with "length". */
    private fun finish(text: String, before: String, after: String, query: String, sources: List<JSONObject>, maxOut: Long?, input: Long): Reply {
        val limit = maxOut ?: Long.MAX_VALUE
        val thinking = tokens(before + after)
        val cutAfter = if (thinking > limit) fit(after, maxOf(0, limit - tokens(before))) else after
        val shown = fit(text, maxOf(0, limit - tokens(before + cutAfter)))
        val finish = if (shown.length < text.length || cutAfter.length < after.length) "length" else "stop"
        return Reply(shown, before, cutAfter, query, sources, finish, input, tokens(shown) + tokens(before + cutAfter))
    }

    /** A shorter summary of [history] in the sections the compaction instruction asks for. */
    private fun summary(history: List<Turn>, limit: Long): String {
        // Requests already folded into an earlier summary are carried over.
        val carried = history.filter { it.role == "assistant" && it.text.startsWith(SUMMARY_PREFIX) }.flatMap { summaryTurn ->
            summaryTurn.text.substringAfter("## 主要请求和意图").substringBefore("##").lines().filter { it.startsWith("- ") }.map { it.removePrefix("- ") }
        }
        val asks = carried + history.filter { it.role == "user" }.map { it.text.substringBefore("\n\n附件 ") }
        val files = history.flatMap { it.media }.distinct()
        val lastAnswer = history.lastOrNull { it.role == "assistant" && !it.text.startsWith(SUMMARY_PREFIX) }?.text.orEmpty()
        fun section(items: List<String>) = if (items.isEmpty()) "无" else items.joinToString("\n") { "- $it" }
        for (width in listOf(80, 40, 20, 10, 5, 0)) {
            val shown = if (width == 0) emptyList() else asks.takeLast(6).map { clip(it, width) }
            val text = "## 主要请求和意图\n${section(shown)}\n## 关键概念\n无\n## 文件和代码\n${section(files.take(if (width == 0) 0 else 5))}\n" +
                "## 错误和修复\n无\n## 待完成任务\n无\n## 当前工作\n${section(listOfNotNull(lastAnswer.takeIf { width > 0 && it.isNotBlank() }?.let { "已回答：" + clip(it, width) }))}\n" +
                "## 下一步\n- 接续用户最后的请求\n## 重要背景\n- 已压缩 ${history.size} 条消息"
            if (tokens(text) <= limit || width == 0) return text
        }
        error("unreachable")
    }

    /** Stand-in search: result pages named from the query (no real search can be had here). */
    private fun search(query: String): List<JSONObject> {
        val q = URLEncoder.encode(query, "UTF-8")
        val day = java.time.LocalDate.now().toString()
        return listOf(
            obj("url" to "https://search.example/results?q=$q", "title" to "「$query」的搜索结果", "site_name" to "search.example", "snippet" to "与「$query」相关的网页摘要。", "published_at" to day),
            obj("url" to "https://wiki.example/wiki/$q", "title" to "$query - 百科", "site_name" to "wiki.example", "snippet" to "「$query」的百科条目。", "published_at" to day),
        )
    }

    private fun stream(exchange: HttpExchange, events: List<Pair<String?, Any>>) {
        exchange.responseHeaders.set("Content-Type", "text/event-stream; charset=utf-8")
        exchange.responseHeaders.set("Cache-Control", "no-cache")
        exchange.sendResponseHeaders(200, 0)
        val out = exchange.responseBody
        for ((event, payload) in events) {
            val text = (if (event != null) "event: $event\n" else "") + "data: $payload\n\n"
            out.write(text.toByteArray())
            out.flush()
            if (delay > 0) Thread.sleep(delay)
        }
    }

    private fun id(prefix: String) = prefix + hex(8)

    private fun completions(exchange: HttpExchange, model: String, reply: Reply, streamed: Boolean) {
        val usage = obj(
            "prompt_tokens" to reply.input, "completion_tokens" to reply.output, "total_tokens" to reply.input + reply.output,
            "completion_tokens_details" to obj("reasoning_tokens" to reply.reasoningTokens),
        )
        // DeepSeek's server-side search: one search call and one page read, in step 0.
        val calls = if (reply.sources.isEmpty()) null else JSONArray(listOf(obj("index" to 0, "calls" to JSONArray(listOf(
            obj("index" to 0, "kind" to "search", "action" to obj("type" to "search", "queries" to JSONArray(listOf(reply.query))), "status" to "completed", "sources" to JSONArray(reply.sources)),
            obj("index" to 1, "kind" to "read_link", "action" to obj("type" to "open_page", "url" to reply.sources[0].getString("url")), "status" to "completed", "page" to reply.sources[0]),
        )))))
        val id = id("chatcmpl-")
        if (!streamed) {
            val message = obj("role" to "assistant", "content" to reply.text)
            if (reply.reasoning.isNotEmpty()) message.put("reasoning_content", reply.reasoning)
            calls?.let { message.put("server_tool_calls", it) }
            val choice = obj("index" to 0, "message" to message, "finish_reason" to reply.finish)
            // OpenAI's chat.completion objects and their chunks also carry a created time, which
            // these objects leave out.
            return send(exchange, 200, obj("id" to id, "object" to "chat.completion", "model" to model, "choices" to JSONArray(listOf(choice)), "usage" to usage).toString())
        }
        fun chunk(choice: JSONObject, usage: JSONObject? = null) = obj("id" to id, "object" to "chat.completion.chunk", "model" to model, "choices" to JSONArray(listOf(choice))).also { if (usage != null) it.put("usage", usage) }
        fun delta(key: String, value: Any) = chunk(obj("index" to 0, "delta" to obj(key to value), "finish_reason" to null))
        fun event(type: String, call: JSONObject? = null) = chunk(obj("index" to 0, "delta" to obj(), "finish_reason" to null, "server_tool_event" to obj("type" to type, "step" to 0).also { if (call != null) it.put("call", call) }))
        val events = mutableListOf<Pair<String?, Any>>(null to delta("role", "assistant"))
        pieces(reply.thinkBefore).forEach { events += null to delta("reasoning_content", it) }
        if (calls != null) {
            for (call in calls.getJSONObject(0).getJSONArray("calls").objects()) {
                events += null to event("call_started", JSONObject(call.toString()).put("status", "in_progress").apply { remove("sources"); remove("page") })
                events += null to event("call_completed", call)
            }
            events += null to event("step_reasoning_done")
        }
        pieces(reply.thinkAfter).forEach { events += null to delta("reasoning_content", it) }
        pieces(reply.text).forEach { events += null to delta("content", it) }
        if (calls != null) events += null to delta("server_tool_calls", calls)
        // Usage always rides on the final chunk here. OpenAI sends it only when
        // stream_options.include_usage is set, in an extra chunk with an empty choices list.
        events += null to chunk(obj("index" to 0, "delta" to obj(), "finish_reason" to reply.finish), usage)
        events += null to "[DONE]"
        stream(exchange, events)
    }

    private fun responses(exchange: HttpExchange, model: String, reply: Reply, streamed: Boolean) {
        val id = id("resp_")
        // Each citation spans the whole reply text, from 0 to its length, where OpenAI marks only
        // the cited part.
        val annotations = reply.sources.map { obj("type" to "url_citation", "url" to it.getString("url"), "title" to it.getString("title"), "start_index" to 0, "end_index" to reply.text.length) }
        val output = JSONArray()
        if (reply.sources.isNotEmpty()) output.put(obj("type" to "web_search_call", "status" to "completed", "action" to obj("type" to "search", "query" to reply.query)))
        // The output has no reasoning item, even when reasoning is streamed as summary deltas.
        // OpenAI's responses list a reasoning item ahead of the message when the model reasons.
        output.put(obj("type" to "message", "role" to "assistant", "status" to if (reply.complete) "completed" else "incomplete", "content" to JSONArray(listOf(obj("type" to "output_text", "text" to reply.text, "annotations" to JSONArray(annotations))))))
        val response = obj(
            "id" to id, "object" to "response", "model" to model, "status" to if (reply.complete) "completed" else "incomplete", "output" to output,
            "usage" to obj("input_tokens" to reply.input, "output_tokens" to reply.output, "total_tokens" to reply.input + reply.output, "output_tokens_details" to obj("reasoning_tokens" to reply.reasoningTokens)),
        )
        if (!reply.complete) response.put("incomplete_details", obj("reason" to "max_output_tokens"))
        if (!streamed) return send(exchange, 200, response.toString())
        val events = mutableListOf<Pair<String?, Any>>()
        fun add(type: String, vararg fields: Pair<String, Any?>) { events += type to obj("type" to type, *fields) }
        // Only these event types are sent. OpenAI's stream also has response.in_progress,
        // output_item.added, content_part.added and the matching done events.
        add("response.created", "response" to obj("id" to id, "object" to "response", "model" to model, "status" to "in_progress"))
        if (reply.sources.isNotEmpty()) add("response.output_item.done", "output_index" to 0, "item" to output.getJSONObject(0))
        pieces(reply.reasoning).forEach { add("response.reasoning_summary_text.delta", "output_index" to 0, "summary_index" to 0, "delta" to it) }
        pieces(reply.text).forEach { add("response.output_text.delta", "output_index" to output.length() - 1, "content_index" to 0, "delta" to it) }
        annotations.forEachIndexed { index, annotation -> add("response.output_text.annotation.added", "annotation_index" to index, "annotation" to annotation) }
        add(if (reply.complete) "response.completed" else "response.incomplete", "response" to response)
        stream(exchange, events)
    }

    private fun messages(exchange: HttpExchange, model: String, reply: Reply, streamed: Boolean) {
        val id = id("msg_")
        val stop = if (reply.complete) "end_turn" else "max_tokens"
        val citations = reply.sources.map { obj("type" to "web_search_result_location", "url" to it.getString("url"), "title" to it.getString("title"), "cited_text" to it.getString("snippet")) }
        val toolId = id("srvtoolu_")
        // These search results lack the encrypted_content that Anthropic's web_search_result
        // carries, and the citations lack encrypted_index.
        val search = if (reply.sources.isEmpty()) emptyList() else listOf(
            obj("type" to "server_tool_use", "id" to toolId, "name" to "web_search", "input" to obj("query" to reply.query)),
            obj("type" to "web_search_tool_result", "tool_use_id" to toolId, "content" to JSONArray(reply.sources.map { obj("type" to "web_search_result", "url" to it.getString("url"), "title" to it.getString("title"), "page_age" to it.getString("published_at")) })),
        )
        if (!streamed) {
            val content = listOfNotNull(reply.reasoning.takeIf(String::isNotEmpty)?.let { obj("type" to "thinking", "thinking" to it) }) + search +
                obj("type" to "text", "text" to reply.text, "citations" to JSONArray(citations))
            return send(exchange, 200, obj("id" to id, "type" to "message", "role" to "assistant", "model" to model, "content" to JSONArray(content), "stop_reason" to stop, "usage" to obj("input_tokens" to reply.input, "output_tokens" to reply.output)).toString())
        }
        val events = mutableListOf<Pair<String?, Any>>()
        fun add(type: String, vararg fields: Pair<String, Any?>) { events += type to obj("type" to type, *fields) }
        var index = 0
        fun block(start: JSONObject, deltas: List<JSONObject>) {
            add("content_block_start", "index" to index, "content_block" to start)
            deltas.forEach { add("content_block_delta", "index" to index, "delta" to it) }
            add("content_block_stop", "index" to index++)
        }
        add("message_start", "message" to obj("id" to id, "type" to "message", "role" to "assistant", "model" to model, "content" to JSONArray(), "stop_reason" to null, "usage" to obj("input_tokens" to reply.input, "output_tokens" to 1)))
        // Thinking blocks come without a signature, and no signature_delta is streamed;
        // Anthropic's thinking blocks carry one.
        if (reply.reasoning.isNotEmpty()) block(obj("type" to "thinking", "thinking" to ""), pieces(reply.reasoning).map { obj("type" to "thinking_delta", "thinking" to it) })
        search.forEach { block(it, emptyList()) }
        block(obj("type" to "text", "text" to ""), pieces(reply.text).map { obj("type" to "text_delta", "text" to it) } + citations.map { obj("type" to "citations_delta", "citation" to it) })
        add("message_delta", "delta" to obj("stop_reason" to stop), "usage" to obj("output_tokens" to reply.output))
        add("message_stop")
        stream(exchange, events)
    }
}

/** Starts the stub on args[0] (or a free port) with args[1] as data file, prints its origin and runs until killed. */
fun main(args: Array<String>) {
    val stub = RelayStub(args.getOrNull(1)?.let(::File) ?: File("stubs/relay/relay-data.json"))
    println(stub.start(args.getOrNull(0)?.toIntOrNull() ?: 0))
    Thread.currentThread().join()
}
