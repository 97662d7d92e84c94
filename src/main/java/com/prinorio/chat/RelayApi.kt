/*
 * Wraps a relay server's HTTP API for the chat app: account, group and model lookups, payments,
 * and streamed model replies. Panel calls go request → execute → readJson → panel, which unwraps a
 * code/message/data envelope and raises ApiFailure when code is not 0. chat builds one JSON body
 * whose shape depends on the ChatMode picked from the group's platform and the web flag. It posts
 * that body to a group-scoped path and hands streamed bodies to readChatStream, which turns
 * server-sent events into ChatUpdate values for onUpdate. The body is changed in place between
 * retries, so each resend carries the fields removed before it.
 */
package com.prinorio.chat

import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.math.BigDecimal
import java.util.Base64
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

/**
 * Redirects are not followed and failed connections are not retried. A 3xx reply therefore counts
 * as unsuccessful and readJson turns it into ApiFailure, and each call sends its request at most
 * once.
 */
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
   * Shares the base client's settings but lets a reply stay silent for up to ten minutes between
   * reads and run thirty minutes in all. execute picks it for any request whose Accept header is
   * text/event-stream.
   */
  private val streamClient =
    client.newBuilder().readTimeout(10, TimeUnit.MINUTES).callTimeout(30, TimeUnit.MINUTES).build()

  /**
   * The path is appended to origin as is, and a non-blank credential becomes a Bearer header. A
   * non-null body makes the request a JSON POST; without one it stays a GET. The stream flag only
   * changes the Accept header, which in turn decides the client used in execute.
   */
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
    if (body != null) request.post(body.toString().toRequestBody(JSON))
    return request.build()
  }

  /**
   * Bridges OkHttp's callback API into a suspend call. read runs on the callback thread and the
   * response is closed by use afterwards, so read must consume the body before returning. Anything
   * read throws, ApiFailure included, resumes the coroutine as a failure.
   */
  private suspend fun <T> execute(
    request: Request,
    extendedStream: Boolean = false,
    read: (Response) -> T,
  ): T =
    suspendCancellableCoroutine { continuation ->
      val httpClient = if (request.header("Accept") == "text/event-stream") streamClient else client
      val call = httpClient.newCall(request)
      // extendedStream clears the overall call timeout for this call only, so a reply that lasts
      // past the thirty-minute cap is not cut off; the read timeout still applies.
      if (extendedStream) call.timeout().clearTimeout()
      // Cancelling the coroutine also cancels the in-flight HTTP call.
      continuation.invokeOnCancellation { call.cancel() }
      call.enqueue(
        object : Callback {
          override fun onFailure(call: Call, error: IOException) {
            continuation.resumeWithException(error)
          }

          override fun onResponse(call: Call, response: Response) {
            // runCatching carries either read's result or the exception it threw into the
            // coroutine's resume value.
            continuation.resumeWith(runCatching { response.use(read) })
          }
        },
      )
    }

  /**
   * Calls an endpoint under the administration prefix. HTTP errors are already raised by readJson;
   * a missing or non-zero code then raises ApiFailure with the server message or a generic one.
   * The data value may be an object, array or primitive, and is null when absent, so callers cast
   * it.
   */
  private suspend fun panel(
    path: String,
    credential: String = "",
    body: JSONObject? = null,
  ): Any? = execute(request("$ADMINISTRATION$path", credential, body)) { response ->
    val data = response.readJson()
    // Defaulting to -1 makes a reply without any code count as a failure instead of a success.
    val code = data.optInt("code", -1)
    if (code != 0) throw ApiFailure(data.optInt("code", response.code), data.string("message").ifBlank { "请求失败" })
    data.opt("data")
  }

  /**
   * Narrows panel's result to a JSONObject; an array, primitive or missing data gives an
   * IOException instead.
   */
  private suspend fun panelObject(
    path: String,
    credential: String = "",
    body: JSONObject? = null,
  ): JSONObject = panel(path, credential, body) as? JSONObject ?: throw IOException("中转站返回的数据格式不符")

  /**
   * Reads the whole body as text once, because it can only be consumed once. It parses leniently,
   * so an error reply that is not JSON still yields an ApiFailure carrying the HTTP status.
   */
  private fun Response.readJson(): JSONObject {
    val raw = body?.string().orEmpty()
    val parsed = runCatching { JSONObject(raw) }.getOrNull()
    if (isSuccessful.not()) {
      // The message comes from error.message, then a top-level message, then a generic text with
      // the HTTP status; a blank string falls through to the next choice.
      val detail =
        parsed?.optJSONObject("error")?.string("message")?.takeIf(String::isNotBlank)
          ?: parsed?.string("message")?.takeIf(String::isNotBlank)
          ?: "中转站请求失败（HTTP ${code}）"
      // The detail code is taken only from string values: error.code, then code, then reason. A
      // numeric code fails the as? String cast and is skipped. The last argument, error.param, is
      // what chat checks before its reasoning_effort retry.
      val detailCode =
        (parsed?.optJSONObject("error")?.opt("code") as? String).orEmpty()
          .ifBlank { (parsed?.opt("code") as? String).orEmpty() }
          .ifBlank { parsed?.string("reason").orEmpty() }
      throw ApiFailure(code, detail, detailCode, parsed?.optJSONObject("error")?.string("param").orEmpty())
    }
    // A successful reply whose body is not a JSON object still fails here, as an IOException
    // rather than ApiFailure.
    return parsed ?: throw IOException("中转站未返回 JSON，请检查服务状态")
  }

  suspend fun config(): PublicConfig = PublicConfig.from(panelObject("/settings/public"))

  suspend fun login(email: String, password: String, revision: String): JSONObject =
    panelObject("/auth/login", body = json("email" to email, "password" to password, "login_agreement_revision" to revision))

  suspend fun verifyLogin(tempToken: String, code: String): JSONObject =
    panelObject("/auth/login/2fa", body = json("temp_token" to tempToken, "totp_code" to code))

  /**
   * Returns the countdown from the reply, or 60 when the field is absent or not a number.
   */
  suspend fun sendCode(email: String): Int = panelObject("/auth/send-verify-code", body = json("email" to email)).optInt("countdown", 60)

  /**
   * Only success matters here; the returned data is discarded.
   */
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

  /**
   * Without a refresh token no request is sent. Otherwise the access token authenticates the call
   * and the refresh token goes in the body.
   */
  suspend fun logout(tokens: Tokens) {
    if (tokens.refresh.isNotBlank()) panel("/auth/logout", tokens.access, json("refresh_token" to tokens.refresh))
  }

  suspend fun profile(token: String): User = User.from(panelObject("/user/profile", token))

  suspend fun groups(token: String): List<Group> {
    // The groups endpoint must return an array in data. Entries that are not objects are skipped
    // by objects(), and getLong or getString throws when id or name is missing. distinctBy keeps
    // the first group seen for each id.
    val data = panel(JINGYI_GROUPS, token) as? JSONArray ?: throw IOException("鲸忆分组列表格式不符")
    return data.objects().map { Group(it.getLong("id"), it.getString("name"), it.string("description"), it.string("platform")) }.distinctBy { it.id }
  }

  /**
   * Nests a model API path under a group id: groupId 7 with "/v1/models" gives
   * "/api/v1/jingyi/groups/7/v1/models".
   */
  private fun scopedPath(groupId: Long, path: String): String = "$ADMINISTRATION$JINGYI_GROUPS/$groupId$path"

  /**
   * Unlike panel calls, the model list is read from a top-level data array with no code envelope.
   * Entries without an id are dropped, and a context_window that is missing, non-numeric or 0
   * becomes null.
   */
  suspend fun modelCatalog(token: String, groupId: Long): List<RelayModel> =
    execute(request(scopedPath(groupId, "/v1/models"), token)) { response ->
      val data = response.readJson().optJSONArray("data") ?: throw IOException("该分组没有返回模型列表")
      data.objects()
        .mapNotNull { item ->
          val id = item.string("id").takeIf(String::isNotBlank) ?: return@mapNotNull null
          RelayModel(id, item.tokenCount("context_window")?.takeIf { it > 0 })
        }
        .distinctBy { it.id }
    }

  /**
   * Sends one chat turn and reports the reply through onUpdate, which may be called many times
   * while streaming. The function returns when the reply ends and throws on failure. It sends up
   * to three requests: the first one, one without reasoning_effort, and one without max_tokens.
   */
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
    val isDeepSeek = choice.isDeepSeek()
    // Web off, or any deepseek choice, uses COMPLETIONS. Otherwise platform "openai" uses
    // RESPONSES, "anthropic" uses MESSAGES, and any other platform fails before sending. For
    // example, a "kimi" group with web on throws, while the same group with web off goes through
    // COMPLETIONS.
    val mode =
      if (!web || isDeepSeek) ChatMode.COMPLETIONS
      else when (platform) {
        "openai" -> ChatMode.RESPONSES
        "anthropic" -> ChatMode.MESSAGES
        else -> throw IOException("此分组暂未接入智能搜索，请选择支持搜索的分组")
      }
    // Only COMPLETIONS checks finish_reason, so requireComplete is accepted only there. Asking for
    // it with web on for a non-deepseek group throws IllegalArgumentException.
    require(!requireComplete || mode == ChatMode.COMPLETIONS)
    // Non-null only for deepseek choices. It turns on tool-call parsing in the reply and the
    // replay of saved tool history below.
    val deepSeekTools = choice.takeIf { isDeepSeek }
    // When search is on but deep thinking is off, a deepseek request starts with an extra system
    // message about when searching is worth it.
    val autoDeepSeekWeb = isDeepSeek && web && !deep
    val input = JSONArray()
    if (autoDeepSeekWeb) {
      input.put(
        json(
          "role" to "system",
          "content" to DEEPSEEK_SEARCH_INSTRUCTION,
        ),
      )
    }
    for (message in messages) {
      val item = json("role" to message.role, "content" to chatContent(message, mode))
      val saved = message.deepSeekTools
      // Earlier server tool calls are replayed on an assistant message only when search is on and
      // the saved history came from this request's group id and model. A saved calls string that
      // is not a JSON array is skipped, and so is its reasoning.
      if (web && message.role == "assistant" && saved != null && deepSeekTools != null && deepSeekTools.group.id == saved.groupId && deepSeekTools.model == saved.model) {
        runCatching { JSONArray(saved.calls) }.getOrNull()?.let { calls ->
          item.put("server_tool_calls", calls)
          if (saved.finalReasoning.isNotBlank()) item.put("reasoning_content", saved.finalReasoning)
        }
      }
      input.put(item)
    }
    // Every mode asks for a stream, but the reply handler also copes with a plain JSON reply.
    val body = json("model" to modelName, "stream" to true)
    when (mode) {
      ChatMode.COMPLETIONS -> {
        body.put("messages", input)
        (maxOutputTokens ?: tokenLimits?.maxOutput)?.let { body.put("max_tokens", it.coerceAtMost(tokenLimits?.maxOutput ?: Int.MAX_VALUE)) }
        // Model names ending in "reasoner" get no thinking toggle, which also rules out the
        // reasoning_effort retry, since that retry needs body.has("thinking").
        val hasDeepSeekThinkingToggle = isDeepSeek && !modelName.endsWith("reasoner", ignoreCase = true)
        body.put("reasoning_effort", if (deep) "high" else "none")
        // Because && binds before ||, thinking is sent for every deepseek model that has a toggle,
        // and for "kimi" only when deep is on, in which case it is enabled.
        if (hasDeepSeekThinkingToggle || platform == "kimi" && deep) body.put("thinking", json("type" to if (deep) "enabled" else "disabled"))
        // Only deepseek choices reach this line with web on, since other platforms with web pick
        // RESPONSES or MESSAGES.
        if (web) body.put("tools", JSONArray(listOf(json("type" to "deepseek_web_search")))).put("tool_choice", "auto")
      }
      ChatMode.RESPONSES -> {
        // store is false and the web_search tool is always attached. max_output_tokens is sent
        // only when the caller gives one; no known-limit default is used here.
        body.put("input", input).put("store", false).put("tools", JSONArray(listOf(json("type" to "web_search"))))
        maxOutputTokens?.let { body.put("max_output_tokens", it) }
        if (deep) body.put("reasoning", json("effort" to "high", "summary" to "auto"))
      }
      ChatMode.MESSAGES -> {
        // Without a caller value the limit is ANTHROPIC_SEARCH_OUTPUT_TOKENS, the same amount
        // reservedChatOutputTokens reports for this case.
        val outputLimit = maxOutputTokens ?: ANTHROPIC_SEARCH_OUTPUT_TOKENS
        body.put("messages", input).put("max_tokens", outputLimit).put("tools", JSONArray(listOf(json("type" to "web_search_20250305", "name" to "web_search", "max_uses" to 5))))
        // The thinking budget stays below max_tokens. With the default 8192 it is 4096, with 2000
        // it is 1999, and at 1024 or less thinking is not requested at all.
        if (deep && outputLimit > 1024) body.put("thinking", json("type" to "enabled", "budget_tokens" to minOf(4096, outputLimit - 1)))
      }
    }
    // A local function, so the retries below resend the same body object after fields have been
    // removed from it.
    suspend fun send() {
      val url = scopedPath(choice.group.id, mode.path)
      val builder = request(url, token, body, true).newBuilder()
      // The MESSAGES API is sent an anthropic-version header on every request.
      if (mode == ChatMode.MESSAGES) builder.header("anthropic-version", "2023-06-01")
      execute(builder.build(), tokenLimits != null) { response ->
        if (!response.isSuccessful) response.readJson()
        val entity = response.body ?: throw IOException("模型未返回内容")
        // Any body not typed as JSON, including one with no content type, is parsed as an event
        // stream. The callback passed to readChatStream cuts the read deadline to two seconds once
        // a finish_reason arrives without usage. A server that holds the connection open then ends
        // the wait quickly, and the read error that follows counts as a normal end.
        if (entity.contentType()?.subtype != "json") entity.charStream().buffered().use {
          readChatStream(it, mode, deepSeekTools, { entity.source().timeout().deadline(2, TimeUnit.SECONDS) }, requireComplete, onUpdate)
        } else {
          // A plain JSON reply becomes a single final update that also carries usage.
          val data = response.readJson()
          val update = when (mode) {
            ChatMode.COMPLETIONS -> {
              val choice = completionChoice(data)
              if (requireComplete) checkSummaryCompletion(choice?.string("finish_reason").orEmpty())
              completionUpdate(choice, "message", deepSeekTools)
            }
            ChatMode.RESPONSES -> responseOutput(data)
            ChatMode.MESSAGES -> blocksOutput(data.optJSONArray("content"))
          }
          // A reply with blank text is a failure, using the body's error message when it has one.
          if (update.text.isBlank()) throw IOException(data.optJSONObject("error")?.string("message")?.takeIf(String::isNotBlank) ?: "模型未返回文本")
          onUpdate(update.copy(usage = parseChatUsage(mode, data.optJSONObject("usage"))))
        }
      }
    }
    // Retry order: first a deepseek-only retry without reasoning_effort, then, if the server
    // rejected the context, one more try without max_tokens.
    try { send() } catch (error: ApiFailure) {
      // A failed retry without reasoning_effort still gets the context-overflow fallback below.
      val failure =
        try {
          // The first retry applies only to deepseek search without deep thinking, when the body
          // has a thinking field and the server names reasoning_effort as the bad parameter with
          // status 400 or 422. A context rejection is left to the fallback below. If the retry
          // succeeds, chat returns at once.
          if (autoDeepSeekWeb && body.has("thinking") && error.status in setOf(400, 422) && error.parameter == "reasoning_effort" && !error.contextRejected) {
            body.remove("reasoning_effort")
            send()
            return
          }
          // Any other ApiFailure passes unchanged to the overflow check.
          error
        } catch (retry: ApiFailure) {
          retry
        }
      // The max_tokens fallback runs only when it is enabled, the model has known limits, the
      // caller set no output limit, and the last failure is a context rejection. The request is
      // then sent once more without max_tokens, and any failure from that attempt propagates.
      // Errors that are not ApiFailure never reach this block.
      if (!retryWithDefaultOutputOnOverflow || tokenLimits == null || maxOutputTokens != null || !failure.contextRejected) throw failure
      body.remove("max_tokens")
      send()
    }
  }

  suspend fun paymentMethods(token: String): List<PaymentMethod> =
    parsePaymentMethods(panelObject("/payment/checkout-info", token))

  /**
   * Creates a balance top-up order marked as mobile, with a return URL on this same origin.
   */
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

  /**
   * Looks the order up by trade number when it has one, otherwise by id. Only the status is taken
   * from the reply; every other field of the given order is kept.
   */
  suspend fun checkOrder(token: String, order: Order): Order {
    val data =
      if (order.trade.isNotBlank()) panelObject("/payment/orders/verify", token, json("out_trade_no" to order.trade))
      else panelObject("/payment/orders/${order.id}", token)
    return order.copy(status = Order.from(data).status)
  }

  suspend fun loadOrder(token: String, id: Long): Order = Order.from(panelObject("/payment/orders/$id", token))

  /**
   * The status is returned in upper case, and blank when the reply has none.
   */
  suspend fun verifyPaymentStatus(token: String, trade: String): String =
    panelObject("/payment/orders/verify", token, json("out_trade_no" to trade)).string("status").uppercase()

  companion object {
    // Prefix of every panel and group-scoped path.
    private const val ADMINISTRATION = "/api/v1"
    private const val JINGYI_GROUPS = "/jingyi/groups"
    const val SITE = "https://chat-relay.example"
    // Media type of every request body.
    private val JSON: MediaType = "application/json; charset=utf-8".toMediaType()
  }
}

/** The three relay APIs a chat can go through, with the path RelayApi posts to. */
enum class ChatMode(val path: String) {
    COMPLETIONS("/v1/chat/completions"),
    RESPONSES("/v1/responses"),
    MESSAGES("/v1/messages"),
}

/**
 * Sent as a system message only in chat's autoDeepSeekWeb case.
 */
private const val DEEPSEEK_SEARCH_INSTRUCTION =
    "请按需使用网页搜索。用户明确要求联网，或回答当前问题确实需要时效信息、外部资料或查证时，" +
        "再搜索相关内容并注明来源。问候、闲聊、翻译、改写等可直接完成的请求请直接回答，勿自行引入无关话题。"

/**
 * Shared by the deepseek model names listed in modelTokenLimits. chat uses maxOutput as both
 * default and ceiling for max_tokens, and reservedChatOutputTokens reports it.
 */
private val deepSeekTokenLimits = ModelTokenLimits(
    contextWindow = 1_048_576,
    maxOutput = 393_216,
)

/**
 * Default max_tokens for MESSAGES requests, and the reservation reported for anthropic search.
 */
private const val ANTHROPIC_SEARCH_OUTPUT_TOKENS = 8_192

/**
 * Null values are stored as JSONObject.NULL, because org.json's put with null removes the key.
 * This way the field is sent as an explicit null.
 */
fun json(vararg fields: Pair<String, Any?>): JSONObject {
    val result = JSONObject()
    for ((key, value) in fields) {
        result.put(key, value ?: JSONObject.NULL)
    }
    return result
}

/**
 * Gives an empty string both for a missing key and for an explicit JSON null; numbers and booleans
 * come back in their string form.
 */
fun JSONObject.string(key: String): String = optString(key, "").takeUnless { isNull(key) }.orEmpty()

/**
 * Reads through string(), so a number and a numeric string both work: 4096 and "4096" give 4096.
 * Values such as "4k", fractions, negatives and numbers beyond Int give null.
 */
internal fun JSONObject.tokenCount(key: String): Int? =
    string(key).toIntOrNull()?.takeIf { it >= 0 }

/**
 * Accepts a null receiver so callers can chain optJSONArray directly. Array entries that are not
 * objects are skipped instead of failing.
 */
fun JSONArray?.objects(): List<JSONObject> {
    if (this == null) return emptyList()
    val result = mutableListOf<JSONObject>()
    for (index in 0 until length()) {
        val item = optJSONObject(index) ?: continue
        result += item
    }
    return result
}

/**
 * Matching ignores case. Any other model has no known limits, which in chat turns off the
 * max_tokens default, the extended stream timeout and the overflow retry.
 */
fun modelTokenLimits(model: String): ModelTokenLimits? = when (model.lowercase()) {
    "deepseek-v4-flash", "deepseek-v4-pro", "deepseek-v4-flash-vision-exp", "deepseek-flash" -> deepSeekTokenLimits
    else -> null
}

// 明显的问候/闲聊无需联网：没有附件，且只是问候、感谢等固定礼貌语时才成立。
// 问候语后带实质问题（如"你好，帮我查天气"）不匹配，仍照常搜索。
private val standaloneSmallTalk = Regex(
    """[\s\p{P}👋]*(?:你好[啊呀]?|您好[啊呀]?|你们好|早上好|下午好|晚上好|早安|晚安|嗨|哈喽|谢谢你?|多谢|再见|哈{2,}|hi|hello|hey|thanks|thank\s+you|bye|good\s+(?:morning|afternoon|evening|night))[\s\p{P}👋]*""",
    RegexOption.IGNORE_CASE,
)

// 当条消息是否真的进行联网搜索：用户关闭时始终不联网；用户开启时，只对
// 无附件的纯问候、闲聊这种明显无需联网的输入省略搜索。
fun webSearchForPrompt(enabled: Boolean, prompt: Message?): Boolean =
    enabled && (prompt == null || prompt.attachments.isNotEmpty() || !standaloneSmallTalk.matches(prompt.text))

/**
 * True when either the group's platform is "deepseek" or the model name starts with "deepseek",
 * both ignoring case.
 */
internal fun Choice.isDeepSeek(): Boolean =
    group.platform.equals("deepseek", ignoreCase = true) ||
        model.startsWith("deepseek", ignoreCase = true)

/**
 * Mirrors the output chat asks for by default: known limits give their maxOutput, anthropic search
 * gives the MESSAGES default, and everything else reserves 0.
 */
fun reservedChatOutputTokens(choice: Choice, web: Boolean): Int {
    val limits = modelTokenLimits(choice.model)
    return when {
        limits != null -> limits.maxOutput
        // Anthropic 联网搜索时预留的输出 token。
        web && !choice.isDeepSeek() && choice.group.platform.equals("anthropic", ignoreCase = true) ->
            ANTHROPIC_SEARCH_OUTPUT_TOKENS
        else -> 0
    }
}

fun parsePaymentMethods(config: JSONObject): List<PaymentMethod> {
    // A true balance_disabled hides every method.
    if (config.optBoolean("balance_disabled")) return emptyList()
    val methods = config.optJSONObject("methods") ?: return emptyList()
    val keys = methods.keys().asSequence().toList()
    // Keeps only entries whose value is an object with available set to true. Two ids are then
    // excluded, and the rest are sorted by id, so the order does not follow the server's key
    // order.
    return keys.mapNotNull { key ->
        val method = methods.optJSONObject(key)
        if (method?.optBoolean("available") != true) return@mapNotNull null
        // A blank display name falls back to a localized name for the known pay keys, or else to
        // the key itself.
        val displayName = method.string("display_name").ifBlank {
            when (key) {
                "wxpay_direct", "wxpay" -> "微信支付"
                "alipay_direct", "alipay" -> "支付宝"
                else -> key
            }
        }
        // currency defaults to CNY, and a missing or unparseable min, max or fee becomes zero.
        PaymentMethod(
            id = key,
            name = displayName,
            currency = method.string("currency").ifBlank { "CNY" },
            min = method.string("single_min").toBigDecimalOrNull() ?: BigDecimal.ZERO,
            max = method.string("single_max").toBigDecimalOrNull() ?: BigDecimal.ZERO,
            fee = method.string("fee_rate").toBigDecimalOrNull() ?: BigDecimal.ZERO,
        )
    }.filterNot { it.id == "stripe" || it.id == "airwallex" }.sortedBy { it.id }
}

/**
 * Builds one message's content: plain text when it has no attachments. Otherwise text attachments
 * are appended to the text, and other attachments become base64 blocks in the mode's format. A
 * missing file throws before anything is sent.
 */
internal fun chatContent(message: Message, mode: ChatMode): Any {
    if (message.attachments.isEmpty()) return message.text
    val text = StringBuilder(message.text)
    val mediaBlocks = mutableListOf<JSONObject>()
    for (attachment in message.attachments) {
        val file = File(attachment.path)
        if (!file.isFile) throw IOException("找不到附件 ${attachment.name}")
        // Text and JSON attachments are read as UTF-8 and added under a line with the attachment
        // name. One over 120000 characters fails the whole request.
        if (attachment.mime.startsWith("text/") || attachment.mime == "application/json") {
            val content = file.readText(Charsets.UTF_8)
            if (content.length > 120_000) throw IOException("${attachment.name} 的文本超过 12 万字符")
            text.append("\n\n附件 ${attachment.name}\n").append(content)
            continue
        }
        // Each file is encoded whole in memory. COMPLETIONS and RESPONSES take a data URL, while
        // MESSAGES takes the raw base64 with a separate media type.
        val data = Base64.getEncoder().encodeToString(file.readBytes())
        val dataUrl = "data:${attachment.mime};base64,$data"
        val isImage = attachment.mime.startsWith("image/")
        mediaBlocks += when (mode) {
            ChatMode.COMPLETIONS -> if (isImage) {
                json("type" to "image_url", "image_url" to json("url" to dataUrl))
            } else {
                json(
                    "type" to "file",
                    "file" to json(
                        "filename" to attachment.name,
                        "file_data" to dataUrl,
                    ),
                )
            }
            ChatMode.RESPONSES -> if (isImage) {
                json("type" to "input_image", "image_url" to dataUrl)
            } else {
                json(
                    "type" to "input_file",
                    "filename" to attachment.name,
                    "file_data" to dataUrl,
                )
            }
            ChatMode.MESSAGES -> json(
                "type" to if (isImage) "image" else "document",
                "source" to json(
                    "type" to "base64",
                    "media_type" to attachment.mime,
                    "data" to data,
                ),
            )
        }
    }
    // When every attachment was text, the content stays a plain string.
    if (mediaBlocks.isEmpty()) return text.toString()
    val textBlock = json(
        "type" to if (mode == ChatMode.RESPONSES) "input_text" else "text",
        "text" to text.toString(),
    )
    // The text block comes first and is left out when blank, so an image-only message sends only
    // media blocks.
    return JSONArray(if (text.isNotBlank()) listOf(textBlock) + mediaBlocks else mediaBlocks)
}

/**
 * Accepts a url_citation wrapper or a flat citation object. Anything without an http or https URL
 * is dropped, a blank title falls back to the URL, and a site icon is kept only when it is https.
 */
private fun source(data: JSONObject): ChatSource? {
    val citation = data.optJSONObject("url_citation") ?: data
    val url = citation.string("url")
    if (!url.startsWith("https://") && !url.startsWith("http://")) return null
    return ChatSource(
        citation.string("title").ifBlank { url },
        url,
        siteName = citation.string("site_name"),
        siteIcon = citation.string("site_icon").takeIf { it.startsWith("https://") }.orEmpty(),
        snippet = citation.string("snippet"),
        publishedAt = citation.string("published_at"),
    )
}

/**
 * Sources are read from both the annotations and citations arrays, in that order.
 */
private fun citations(data: JSONObject): List<ChatSource> = data.optJSONArray("annotations").objects()
    .plus(data.optJSONArray("citations").objects())
    .mapNotNull(::source)

/**
 * Only the first choice is read.
 */
internal fun completionChoice(data: JSONObject): JSONObject? =
    data.optJSONArray("choices")?.optJSONObject(0)

/**
 * A search call's sources count only once its status is completed; a page object adds one more
 * source.
 */
private fun completedSearchSources(call: JSONObject): List<ChatSource> {
    if (call.string("status") != "completed") return emptyList()
    return call.optJSONArray("sources").objects().mapNotNull(::source) +
        listOfNotNull(call.optJSONObject("page")?.let(::source))
}

/**
 * Turns one server tool call into a search activity, and find_in_page is never reported. A call
 * with no recognized action reuses the kind of the previous event for the same step and index.
 * Failing that, the kind is inferred from sources or page fields, or the call is dropped.
 */
private fun searchActivity(
    step: Int,
    index: Int,
    call: JSONObject,
    previous: ChatSearchActivity? = null,
    completed: Boolean = false,
): ChatSearchActivity? {
    val action = call.optJSONObject("action")
    val kind = when (action?.string("type")) {
        "search" -> ChatSearchKind.SEARCH
        "open_page", "read_link" -> ChatSearchKind.OPEN
        "find_in_page" -> return null
        else -> when {
            previous != null -> previous.kind
            call.has("sources") || call.string("kind") == "search" -> ChatSearchKind.SEARCH
            call.has("page") || call.string("kind") == "read_link" -> ChatSearchKind.OPEN
            else -> return null
        }
    }
    // Only non-blank string queries are kept, and an empty list falls back to the previous event's
    // queries.
    val queries = action?.optJSONArray("queries")?.let { values ->
        (0 until values.length()).mapNotNull { values.opt(it) as? String }.filter(String::isNotBlank)
    }.orEmpty().ifEmpty { previous?.queries.orEmpty() }
    return ChatSearchActivity(
        step = step,
        index = index,
        kind = kind,
        queries = queries,
        sources = completedSearchSources(call),
        completed = completed,
    )
}

/**
 * Turns one completion choice's message or delta, picked by key, into an update. Non-deepseek
 * replies carry only content, reasoning and citations. Deepseek replies also carry sources and
 * search activity from server_tool_event and server_tool_calls, plus the tool history replayed on
 * later turns.
 */
private fun completionUpdate(
    completion: JSONObject?,
    key: String,
    deepSeekChoice: Choice?,
    lastStepReasoning: String? = null,
    searchCalls: MutableMap<Pair<Int, Int>, ChatSearchActivity>? = null,
): ChatUpdate {
    val block = completion?.optJSONObject(key)
    // reasoning_content wins; reasoning is used only when it is blank.
    val reasoning = block?.string("reasoning_content").orEmpty()
        .ifBlank { block?.string("reasoning").orEmpty() }
    val inlineCitations = block?.let(::citations).orEmpty()
    if (deepSeekChoice == null) {
        // 正文只取 `content`，来源只来自 annotations/citations。
        return ChatUpdate(
            block?.string("content").orEmpty(),
            reasoning,
            inlineCitations,
        )
    }
    val event = completion?.optJSONObject("server_tool_event")
    val eventType = event?.string("type")
    val eventCall = event?.optJSONObject("call")
    // A missing step or index becomes -1, which keeps the event out of searchCalls below.
    val eventStep = event?.optInt("step", -1) ?: -1
    val eventIndex = eventCall?.optInt("index", -1) ?: -1
    val streamed = eventCall?.takeIf { eventType == "call_completed" }?.let(::completedSearchSources).orEmpty()
    // 流式事件中的搜索调用：记录到 searchCalls，供后续事件沿用类型与查询词。
    val streamedActivity = if (
        eventCall != null && eventStep >= 0 && eventIndex >= 0 &&
        (eventType == "call_started" || eventType == "call_completed")
    ) {
        // Step and index together form the key, so call_started and call_completed for one call
        // share an entry and the completed one keeps the queries from the start.
        val callKey = eventStep to eventIndex
        searchActivity(
            step = eventStep,
            index = eventIndex,
            call = eventCall,
            previous = searchCalls?.get(callKey),
            completed = eventType == "call_completed",
        )?.also { searchCalls?.put(callKey, it) }
    } else {
        null
    }
    val serverTools = block?.optJSONArray("server_tool_calls")?.takeIf { it.length() > 0 }
    var searchActivities = emptyList<ChatSearchActivity>()
    // Full tool-call lists use each step's and call's own index when present, else their position.
    // So step 0, call 1 from the list matches a streamed event with step 0 and index 1.
    val fullResultSources = serverTools.objects().flatMapIndexed { stepPosition, step ->
        val stepIndex = step.optInt("index", stepPosition)
        step.optJSONArray("calls").objects().flatMapIndexed { callPosition, call ->
            val activityIndex = call.optInt("index", callPosition)
            val activity = searchActivity(
                stepIndex,
                activityIndex,
                call,
                searchCalls?.get(stepIndex to activityIndex),
                completed = true,
            )
            // Activities are collected as a side effect while sources are flattened; a call that
            // searchActivity drops still contributes its completed sources.
            searchActivities = searchActivities + listOfNotNull(activity)
            activity?.sources ?: completedSearchSources(call)
        }
    }
    // Built only when the block has a non-empty server_tool_calls array. The calls are stored as
    // JSON text. When a stream passes lastStepReasoning, that reasoning is stored instead of this
    // chunk's.
    val toolHistory = serverTools?.let { calls ->
        DeepSeekToolHistory(
            groupId = deepSeekChoice.group.id,
            model = deepSeekChoice.model,
            calls = calls.toString(),
            finalReasoning = lastStepReasoning ?: reasoning,
        )
    }
    return ChatUpdate(
        block?.string("content").orEmpty(),
        reasoning,
        mergeChatSources(inlineCitations, streamed + fullResultSources),
        toolHistory,
        searchActivity = listOfNotNull(streamedActivity) + searchActivities,
    )
}

/**
 * Joins text and thinking across all blocks with no separator and collects every block's citations
 * in order.
 */
internal fun blocksOutput(blocks: JSONArray?): ChatUpdate {
    val items = blocks.objects()
    return ChatUpdate(
        text = items.joinToString("") { it.string("text") },
        reasoning = items.joinToString("") { it.string("thinking") },
        sources = items.flatMap(::citations),
    )
}

/**
 * Only text and sources are taken from the output items' content arrays; reasoning is left empty.
 */
internal fun responseOutput(data: JSONObject): ChatUpdate {
    val outputs = data.optJSONArray("output").objects().map { blocksOutput(it.optJSONArray("content")) }
    return ChatUpdate(
        text = outputs.joinToString("") { it.text },
        reasoning = "",
        sources = outputs.flatMap { it.sources },
    )
}

/**
 * 把三种线路各自的用量结构统一成可见输出 token。输出 detail 中的 reasoning、
 * thinking 与 safety token 都不计入用户最终可见文本。
 */
internal fun parseChatUsage(mode: ChatMode, usage: JSONObject?): ChatUsage? {
    if (usage == null) return null
    // For MESSAGES the prompt count is input plus both cache counts, summed as a Long so an Int
    // overflow gives null. For example, 100 input, 2000 cache creation and 500 cache read give
    // 2600. Missing cache fields count as 0, but a missing input_tokens makes the prompt count
    // null.
    val promptTokens = when (mode) {
        ChatMode.COMPLETIONS -> usage.tokenCount("prompt_tokens")
        ChatMode.RESPONSES -> usage.tokenCount("input_tokens")
        ChatMode.MESSAGES -> usage.tokenCount("input_tokens")?.let { direct ->
            (
                direct.toLong() +
                    (usage.tokenCount("cache_creation_input_tokens") ?: 0) +
                    (usage.tokenCount("cache_read_input_tokens") ?: 0)
                ).takeIf { it <= Int.MAX_VALUE }?.toInt()
        }
    }
    val outputKey = if (mode == ChatMode.COMPLETIONS) "completion_tokens" else "output_tokens"
    val outputDetailsKey = if (mode == ChatMode.COMPLETIONS) {
        "completion_tokens_details"
    } else {
        "output_tokens_details"
    }
    val outputDetails = usage.optJSONObject(outputDetailsKey)
    // reasoning_tokens wins over thinking_tokens, and safety_tokens is added on top. With
    // completion_tokens 900 and 600 reasoning tokens, visible output is 300; a result below zero
    // becomes 0.
    val invisibleTokens = (
        outputDetails?.tokenCount("reasoning_tokens")
            ?: outputDetails?.tokenCount("thinking_tokens")
            ?: 0
        ).toLong() + (outputDetails?.tokenCount("safety_tokens") ?: 0)
    val visibleOutput = usage.tokenCount(outputKey)
        ?.let { (it.toLong() - invisibleTokens).coerceAtLeast(0L).toInt() }
    // Usage with neither count is treated as absent.
    if (promptTokens == null && visibleOutput == null) return null
    return ChatUsage(promptTokens = promptTokens, visibleOutputTokens = visibleOutput)
}

/**
 * An empty reason, as passed when a stream never reported finish_reason, fails as well.
 */
internal fun checkSummaryCompletion(reason: String) {
    // 只有 finish_reason 为 stop 才算完整生成。
    if (reason != "stop") throw IOException("对话摘要未完整生成")
}

/**
 * Reads a server-sent event stream line by line. Data lines are buffered until a blank line;
 * consume then parses the joined payload as one JSON event and emits a ChatUpdate. Reading stops
 * at [DONE], a mode's final event, end of input, or a read error after a finish_reason. It throws
 * when no text arrived or no finish signal came, after the updates already sent.
 */
fun readChatStream(
    reader: BufferedReader,
    mode: ChatMode,
    deepSeekChoice: Choice? = null,
    onCompletionWithoutUsage: () -> Unit = {},
    requireComplete: Boolean = false,
    onUpdate: (ChatUpdate) -> Unit,
) {
    val eventLines = mutableListOf<String>()
    var receivedText = false
    // finished stops the read loop; completionFinished records that a COMPLETIONS finish_reason
    // was seen, even if reading goes on for usage.
    var finished = false
    var completionFinished = false
    // Collects deepseek reasoning deltas for the current tool step. It is cleared on
    // step_reasoning_done and handed to completionUpdate as the reasoning saved with
    // server_tool_calls.
    val stepReasoning = StringBuilder()
    // Holds search activity per step and index across events, so later events can reuse kind and
    // queries.
    val eventSearchCalls = linkedMapOf<Pair<Int, Int>, ChatSearchActivity>()
    // Messages 线路的 usage 分散在 message_start 与 message_delta 中，
    // 逐字段保留最新的非空值，在 message_stop 时一并上报。
    var messagesUsage: ChatUsage? = null
    // Example: message_start reports 120 prompt tokens and no output count, and a later
    // message_delta reports 45 output tokens; the stored usage ends as 120 and 45.
    fun rememberMessagesUsage(incoming: JSONObject?) {
        val parsed = parseChatUsage(ChatMode.MESSAGES, incoming) ?: return
        messagesUsage = ChatUsage(
            promptTokens = parsed.promptTokens ?: messagesUsage?.promptTokens,
            visibleOutputTokens = parsed.visibleOutputTokens ?: messagesUsage?.visibleOutputTokens,
        )
    }

    // Handles one complete event. The buffer is cleared first, so no stale lines carry over. A
    // payload that is not JSON makes JSONObject throw, which ends the whole read.
    fun consume() {
        val payload = eventLines.joinToString("\n")
        eventLines.clear()
        if (payload == "[DONE]") {
            finished = true
            return
        }
        if (payload.isBlank()) return
        val data = JSONObject(payload)
        // An error object in any event ends the stream with its message.
        data.optJSONObject("error")?.let {
            throw IOException(it.string("message").ifBlank { "模型流返回错误" })
        }
        val eventType = data.string("type")
        if (eventType == "response.failed" || eventType == "error") {
            val message = data.optJSONObject("response")?.optJSONObject("error")?.string("message")
                ?.takeIf { it.isNotBlank() }
                ?: data.string("message").ifBlank { "模型流返回错误" }
            throw IOException(message)
        }
        val update = when (mode) {
            ChatMode.COMPLETIONS -> {
                val choice = completionChoice(data)
                val finishReason = choice?.string("finish_reason").orEmpty()
                if (finishReason == "content_filter") throw IOException("内容被模型服务拦截")
                val usage = parseChatUsage(mode, data.optJSONObject("usage"))
                // Only the first finish_reason counts; with requireComplete, anything but stop
                // fails at once.
                if (finishReason.isNotBlank() && !completionFinished) {
                    if (requireComplete) checkSummaryCompletion(finishReason)
                    completionFinished = true
                    // 结束时的数据块里没有 usage，通知调用方。
                    if (usage == null) onCompletionWithoutUsage()
                }
                // 已结束且拿到 usage 后，不再等待 [DONE]。
                if (completionFinished && usage != null) finished = true
                if (deepSeekChoice != null) {
                    val deltaReasoning = choice?.optJSONObject("delta")?.string("reasoning_content")
                    stepReasoning.append(deltaReasoning.orEmpty())
                    if (choice?.optJSONObject("server_tool_event")?.string("type") ==
                        "step_reasoning_done"
                    ) {
                        stepReasoning.setLength(0)
                    }
                }
                // The accumulated step reasoning is attached only to a delta that carries
                // server_tool_calls.
                val toolReasoning = choice?.optJSONObject("delta")
                    ?.takeIf { it.has("server_tool_calls") }
                    ?.let { stepReasoning.toString() }
                completionUpdate(
                    choice,
                    "delta",
                    deepSeekChoice,
                    toolReasoning,
                    eventSearchCalls,
                ).copy(usage = usage)
            }
            ChatMode.RESPONSES -> when (eventType) {
                "response.output_text.delta" -> ChatUpdate(text = data.string("delta"))
                "response.reasoning_summary_text.delta", "response.reasoning_text.delta" ->
                    ChatUpdate(reasoning = data.string("delta"))
                "response.output_text.annotation.added" ->
                    ChatUpdate(sources = listOfNotNull(data.optJSONObject("annotation")?.let(::source)))
                "response.completed", "response.incomplete" -> {
                    // Both completed and incomplete end the RESPONSES stream; incomplete is not
                    // treated as an error here.
                    finished = true
                    val response = data.optJSONObject("response")
                    val finalUpdate = if (response == null) ChatUpdate() else {
                        responseOutput(response)
                            .copy(usage = parseChatUsage(mode, response.optJSONObject("usage")))
                    }
                    // 流式阶段已经把同一份 output_text.delta 输出给用户；最终事件中的
                    // output_text 只用于补齐 usage/引用。保留它会成对重复两遍正文。
                    if (receivedText) finalUpdate.copy(text = "") else finalUpdate
                }
                else -> ChatUpdate()
            }
            ChatMode.MESSAGES -> when (eventType) {
                "content_block_start", "content_block_delta" -> {
                    // Start events carry content_block and delta events carry delta; either one is
                    // read for text, thinking and a citation.
                    val delta = data.optJSONObject("delta")
                        ?: data.optJSONObject("content_block")
                        ?: JSONObject()
                    ChatUpdate(
                        text = delta.string("text"),
                        reasoning = delta.string("thinking"),
                        sources = listOfNotNull(delta.optJSONObject("citation")?.let(::source)),
                    )
                }
                "message_start", "message_delta" -> {
                    // Usage sits under message in message_start but at the top level in
                    // message_delta.
                    val packet = if (eventType == "message_start") {
                        data.optJSONObject("message")
                    } else {
                        data
                    }
                    rememberMessagesUsage(packet?.optJSONObject("usage"))
                    ChatUpdate()
                }
                "message_stop" -> {
                    // message_stop ends the stream and reports the usage merged so far, which may
                    // be null.
                    finished = true
                    ChatUpdate(usage = messagesUsage)
                }
                else -> ChatUpdate()
            }
        }
        if (!update.text.isNullOrEmpty()) receivedText = true
        // Updates equal to an empty ChatUpdate are not passed on, so ignored event types cause no
        // callback.
        if (update != ChatUpdate()) onUpdate(update)
    }

    while (!finished) {
        // A null line means end of input and stops the loop. A read error is rethrown unless a
        // finish_reason has been seen.
        val line = try {
            reader.readLine()
        } catch (error: IOException) {
            // 已收到 finish_reason 后的读取错误视为正常结束。
            if (completionFinished) break
            throw error
        }
            ?: break
        when {
            line.isEmpty() -> consume()
            // Only data fields are kept, so event, id and comment lines are ignored. One space
            // after the colon is removed.
            line.startsWith("data:") -> eventLines += line.substring(5).removePrefix(" ")
        }
    }
    // A last event without a trailing blank line is still processed.
    if (eventLines.isNotEmpty() && !finished) consume()
    if (requireComplete && !completionFinished) checkSummaryCompletion("")
    // No text at all is a failure even when a finish signal arrived.
    if (!receivedText) throw IOException("模型未返回文本，请尝试其他模型")
    // Text arrived, but neither [DONE], a final event nor a finish_reason did. The updates already
    // sent stay with the caller.
    if (!finished && !completionFinished) throw IOException("连接提前结束，已保留收到的内容")
}
