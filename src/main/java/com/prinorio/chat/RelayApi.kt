package com.prinorio.chat

import java.io.IOException
import java.math.BigDecimal
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

class RelayApi(
  private val origin: String = SITE,
  private val client: OkHttpClient =
    OkHttpClient.Builder()
      .followRedirects(false)
      .followSslRedirects(false)
      .retryOnConnectionFailure(false)
      .connectTimeout(15, TimeUnit.SECONDS)
      .readTimeout(90, TimeUnit.SECONDS)
      .build(),
) {
  /**
   * This shares the base client's pool and settings but allows long streams: 10 minutes between
   * reads and 30 minutes in total.
   */
  private val streamClient =
    client.newBuilder().readTimeout(10, TimeUnit.MINUTES).callTimeout(30, TimeUnit.MINUTES).build()

  private fun request(
    path: String,
    credential: String = "",
    body: JSONObject? = null,
    stream: Boolean = false,
  ): Request {
    val request = Request.Builder()
      .url("$origin$path")
      .header("Accept-Language", "zh-CN")
      .header("Accept", if (stream) "text/event-stream" else "application/json")
      .header("User-Agent", "PrinorioChat/0.1 Android")
    if (credential.isNotBlank()) request.header("Authorization", "Bearer $credential")
    // A request with a body is a POST; without one it stays a GET.
    if (body != null) request.post(body.toString().toRequestBody(JSON))
    return request.build()
  }

  private suspend fun <T> execute(
    request: Request,
    extendedStream: Boolean = false,
    read: (Response) -> T,
  ): T =
    suspendCancellableCoroutine { continuation ->
      val src = if (request.header("Accept") == "text/event-stream") streamClient else client
      val call = src.newCall(request)
      // Streams for models with known token limits drop the 30-minute call timeout; the 10-minute
      // read timeout still applies between reads.
      if (extendedStream) call.timeout().clearTimeout()
      // Cancelling the coroutine cancels the HTTP call.
      continuation.invokeOnCancellation { call.cancel() }
      call.enqueue(
        object : Callback {
          override fun onFailure(call: Call, error: IOException) {
            continuation.resumeWithException(error)
          }

          override fun onResponse(call: Call, response: Response) {
            // The response is always closed after read, and anything read throws resumes the
            // caller as a failure.
            continuation.resumeWith(runCatching { response.use(read) })
          }
        },
      )
    }

  private suspend fun panel(
    path: String,
    credential: String = "",
    body: JSONObject? = null,
  ): Any? = execute(request("$ADMINISTRATION$path", credential, body)) { response ->
    val data = response.readJson()
    val code = data.optInt("code", -1)
    // A missing code reads as -1 and fails. The reported status falls back to the HTTP code, which
    // is 2xx here because readJson throws on other statuses.
    if (code != 0) throw ApiFailure(data.optInt("code", response.code), data.string("message").ifBlank { "请求失败" })
    data.opt("data")
  }

  private suspend fun panelObject(
    path: String,
    credential: String = "",
    body: JSONObject? = null,
  ): JSONObject = panel(path, credential, body) as? JSONObject ?: throw IOException("中转站返回的数据格式不符")

  private fun Response.readJson(): JSONObject {
    val raw = body?.string().orEmpty()
    val parsed = runCatching { JSONObject(raw) }.getOrNull()
    // The message is taken from error.message, then message, then a fallback. The detail code is
    // taken from error.code, then code, then reason. Non-string codes are ignored.
    if (isSuccessful.not()) {
      val detail =
        parsed?.optJSONObject("error")?.string("message")?.takeIf(String::isNotBlank)
          ?: parsed?.string("message")?.takeIf(String::isNotBlank)
          ?: "中转站请求失败（HTTP ${code}）"
      val detailCode =
        (parsed?.optJSONObject("error")?.opt("code") as? String).orEmpty()
          .ifBlank { (parsed?.opt("code") as? String).orEmpty() }
          .ifBlank { parsed?.string("reason").orEmpty() }
      throw ApiFailure(code, detail, detailCode, parsed?.optJSONObject("error")?.string("param").orEmpty())
    }
    // A 2xx response that is not a JSON object is treated as a service fault.
    return parsed ?: throw IOException("中转站未返回 JSON，请检查服务状态")
  }

  suspend fun config(): PublicConfig = PublicConfig.from(panelObject("/settings/public"))

  suspend fun login(email: String, password: String, revision: String): JSONObject =
    panelObject("/auth/login", body = json("email" to email, "password" to password, "login_agreement_revision" to revision))

  suspend fun verifyLogin(tempToken: String, code: String): JSONObject =
    panelObject("/auth/login/2fa", body = json("temp_token" to tempToken, "totp_code" to code))

  suspend fun sendCode(email: String): Int = panelObject("/auth/send-verify-code", body = json("email" to email)).optInt("countdown", 60)

  suspend fun requestPasswordReset(email: String) {
    panel("/auth/forgot-password", body = json("email" to email))
  }

  suspend fun resetPassword(link: PasswordResetLink, password: String) {
    panel("/auth/reset-password", body = json("email" to link.email, "token" to link.token, "new_password" to password))
  }

  suspend fun register(form: RegistrationForm, revision: String): JSONObject =
    panelObject(
      "/auth/register",
      body = json(
        "email" to form.email.trim(),
        "password" to form.password,
        "verify_code" to form.code.trim(),
        "invitation_code" to form.invitationCode.trim(),
        "promo_code" to form.promoCode.trim(),
        "login_agreement_revision" to revision,
      ),
    )

  suspend fun refresh(token: String): Tokens = Tokens.from(panelObject("/auth/refresh", body = json("refresh_token" to token)))

  suspend fun logout(tokens: Tokens) {
    // Without a refresh token, no request is made.
    if (tokens.refresh.isNotBlank()) panel("/auth/logout", tokens.access, json("refresh_token" to tokens.refresh))
  }

  suspend fun profile(token: String): User = User.from(panelObject("/user/profile", token))

  suspend fun groups(token: String): List<Group> {
    val data = panel(JINGYI_GROUPS, token) as? JSONArray ?: throw IOException("鲸忆分组列表格式不符")
    // Duplicate ids keep the first entry.
    return data.objects().map { Group(it.getLong("id"), it.getString("name"), it.string("description"), it.string("platform")) }.distinctBy { it.id }
  }

  private fun scopedPath(groupId: Long, path: String): String = "$ADMINISTRATION$JINGYI_GROUPS/$groupId$path"

  suspend fun modelCatalog(token: String, groupId: Long): List<RelayModel> =
    execute(request(scopedPath(groupId, "/v1/models"), token)) { response ->
      val data = response.readJson().optJSONArray("data") ?: throw IOException("该分组没有返回模型列表")
      data.objects()
        .mapNotNull { item ->
          val id = item.string("id").takeIf(String::isNotBlank) ?: return@mapNotNull null
          // A zero or negative context window is treated as unknown.
          RelayModel(id, item.tokenCount("context_window")?.takeIf { it > 0 })
        }
        .distinctBy { it.id }
    }

  suspend fun chat(
    token: String,
    choice: Choice,
    messages: List<Message>,
    deep: Boolean,
    web: Boolean,
    maxOutputTokens: Int? = null,
    requireComplete: Boolean = false,
    retryWithDefaultOutputOnOverflow: Boolean = true,
    onUpdate: (ChatUpdate) -> Unit,
  ) {
    require(maxOutputTokens == null || maxOutputTokens > 0) { "输出 token 上限必须大于 0" }
    val platform = choice.group.platform.lowercase()
    val modelName = choice.model
    val tokenLimits = modelTokenLimits(modelName)
    val isDeepSeek = choice.isDeepSeek
    // Without search, and always for DeepSeek, Chat Completions is used. Search on any platform
    // other than openai or anthropic fails before a request is sent.
    val mode =
      if (!web || isDeepSeek) ChatMode.COMPLETIONS
      else when (platform) {
        "openai" -> ChatMode.RESPONSES
        "anthropic" -> ChatMode.MESSAGES
        else -> throw IOException("此分组暂未接入智能搜索，请选择支持搜索的分组")
      }
    // Completion checking is only implemented for Chat Completions.
    require(!requireComplete || mode == ChatMode.COMPLETIONS)
    val deepSeekTools = choice.takeIf { isDeepSeek }
    val autoDeepSeekWeb = isDeepSeek && web && !deep
    val input = JSONArray()
    if (autoDeepSeekWeb) {
      input.put(
        json(
          "role" to "system",
          "content" to "\u8bf7\u6309\u9700\u4f7f\u7528\u7f51\u9875\u641c\u7d22\u3002\u7528\u6237\u660e\u786e\u8981\u6c42\u8054\u7f51\uff0c\u6216\u56de\u7b54\u5f53\u524d\u95ee\u9898\u786e\u5b9e\u9700\u8981\u65f6\u6548\u4fe1\u606f\u3001\u5916\u90e8\u8d44\u6599\u6216\u67e5\u8bc1\u65f6\uff0c\u518d\u641c\u7d22\u76f8\u5173\u5185\u5bb9\u5e76\u6ce8\u660e\u6765\u6e90\u3002\u95ee\u5019\u3001\u95f2\u804a\u3001\u7ffb\u8bd1\u3001\u6539\u5199\u7b49\u53ef\u76f4\u63a5\u5b8c\u6210\u7684\u8bf7\u6c42\u8bf7\u76f4\u63a5\u56de\u7b54\uff0c\u52ff\u81ea\u884c\u5f15\u5165\u65e0\u5173\u8bdd\u9898\u3002",
        ),
      )
    }
    for (message in messages) {
      val item = json("role" to message.role, "content" to message.chatContent(mode))
      val saved = message.deepSeekTools
      // Saved server tool calls are replayed only for the same group id and model. If the calls do
      // not parse, they and the final reasoning are both left out.
      if (web && message.role == "assistant" && saved != null && deepSeekTools != null && deepSeekTools.group.id == saved.groupId && deepSeekTools.model == saved.model) {
        runCatching { JSONArray(saved.calls) }.getOrNull()?.let { calls ->
          item.put("server_tool_calls", calls)
          if (saved.finalReasoning.isNotBlank()) item.put("reasoning_content", saved.finalReasoning)
        }
      }
      input.put(item)
    }
    val body = json("model" to modelName, "stream" to true)
    when (mode) {
      ChatMode.COMPLETIONS -> {
        body.put("messages", input)
        (maxOutputTokens ?: tokenLimits?.maxOutput)?.let { body.put("max_tokens", it.coerceAtMost(tokenLimits?.maxOutput ?: Int.MAX_VALUE)) }
        val hasDeepSeekThinkingToggle = isDeepSeek && !modelName.endsWith("reasoner", ignoreCase = true)
        // reasoning_effort is always sent, as none when deep is off.
        body.put("reasoning_effort", if (deep) "high" else "none")
        if (hasDeepSeekThinkingToggle || platform == "kimi" && deep) body.put("thinking", json("type" to if (deep) "enabled" else "disabled"))
        if (web) body.put("tools", JSONArray(listOf(json("type" to "deepseek_web_search")))).put("tool_choice", "auto")
      }
      ChatMode.RESPONSES -> {
        body.put("input", input).put("store", false).put("tools", JSONArray(listOf(json("type" to "web_search"))))
        maxOutputTokens?.let { body.put("max_output_tokens", it) }
        if (deep) body.put("reasoning", json("effort" to "high", "summary" to "auto"))
      }
      ChatMode.MESSAGES -> {
        val outputLimit = maxOutputTokens ?: 8192
        body.put("messages", input).put("max_tokens", outputLimit).put("tools", JSONArray(listOf(json("type" to "web_search_20250305", "name" to "web_search", "max_uses" to 5))))
        // The thinking budget must stay below max_tokens. A limit of 2000 gives 1999 and the
        // default 8192 gives 4096. At 1024 or less, thinking is not requested.
        if (deep && outputLimit > 1024) body.put("thinking", json("type" to "enabled", "budget_tokens" to minOf(4096, outputLimit - 1)))
      }
    }
    suspend fun send() {
      val url = scopedPath(choice.group.id, mode.path)
      val r = request(url, token, body, true).newBuilder()
      if (mode == ChatMode.MESSAGES) r.header("anthropic-version", "2023-06-01")
      execute(r.build(), tokenLimits != null) { response ->
        if (!response.isSuccessful) response.readJson()
        val entity = response.body ?: throw IOException("模型未返回内容")
        // Any non-JSON body is read as a stream. The callback gives the remaining read a 2-second
        // deadline.
        if (entity.contentType()?.subtype != "json") entity.charStream().buffered().use {
          readChatStream(it, mode, deepSeekTools, { entity.source().timeout().deadline(2, TimeUnit.SECONDS) }, requireComplete, onUpdate)
        } else {
          val data = response.readJson()
          val update = when (mode) {
            ChatMode.COMPLETIONS -> {
              val choice = data.completionChoice()
              if (requireComplete) checkSummaryCompletion(choice?.string("finish_reason").orEmpty())
              choice.completionUpdate("message", deepSeekTools)
            }
            ChatMode.RESPONSES -> data.responseOutput()
            ChatMode.MESSAGES -> data.optJSONArray("content").blocksOutput()
          }
          if (update.text.isBlank()) throw IOException(data.optJSONObject("error")?.string("message")?.takeIf(String::isNotBlank) ?: "模型未返回文本")
          onUpdate(update.copy(usage = parseChatUsage(mode, data.optJSONObject("usage"))))
        }
      }
    }
    // Only ApiFailure is retried, and each body change persists, so a call sends at most three
    // times. The first retry applies only to the automatic DeepSeek search request with a thinking
    // toggle, when the server rejects reasoning_effort with 400 or 422 and the context was not the
    // cause. It drops that field and resends.
    try { send() } catch (error: ApiFailure) {
      // A failed retry without reasoning_effort still gets the context-overflow fallback below.
      val failure =
        try {
          if (autoDeepSeekWeb && body.has("thinking") && error.status in setOf(400, 422) && error.parameter == "reasoning_effort" && !error.contextRejected) {
            body.remove("reasoning_effort")
            send()
            return
          }
          error
        } catch (retry: ApiFailure) {
          retry
        }
      // The second fallback runs only when the caller set no output cap, the model's limits are
      // known and the context was rejected. It drops max_tokens so the server default applies, and
      // is skipped when retryWithDefaultOutputOnOverflow is false.
      if (!retryWithDefaultOutputOnOverflow || tokenLimits == null || maxOutputTokens != null || !failure.contextRejected) throw failure
      body.remove("max_tokens")
      send()
    }
  }

  suspend fun paymentMethods(token: String): List<PaymentMethod> =
    parsePaymentMethods(panelObject("/payment/checkout-info", token))

  suspend fun createOrder(token: String, amount: BigDecimal, method: String): Order =
    Order.from(
      panelObject(
        "/payment/orders",
        token,
        json(
          "amount" to amount,
          "payment_type" to method,
          "order_type" to "balance",
          "is_mobile" to true,
          "return_url" to "$origin/payment/result",
        ),
      ),
    )

  suspend fun checkOrder(token: String, order: Order): Order {
    val data =
      if (order.trade.isNotBlank()) panelObject("/payment/orders/verify", token, json("out_trade_no" to order.trade))
      else panelObject("/payment/orders/${order.id}", token)
    // Only the status is taken from the server; the other fields of the local order are kept.
    return order.copy(status = Order.from(data).status)
  }

  suspend fun loadOrder(token: String, id: Long): Order = Order.from(panelObject("/payment/orders/$id", token))

  suspend fun verifyPaymentStatus(token: String, trade: String): String =
    panelObject("/payment/orders/verify", token, json("out_trade_no" to trade)).string("status").uppercase()

  companion object {
    private const val ADMINISTRATION = "/api/v1"
    private const val JINGYI_GROUPS = "/jingyi/groups"
    const val SITE = "https://chat-relay.example"
    private val JSON: MediaType = "application/json; charset=utf-8".toMediaType()
  }
}
