/*
 * Feeds hand-written server-sent events through readChatStream for each ChatMode and checks the
 * text, reasoning, sources, search activity, tool history, usage and errors in the updates it
 * yields. The file also checks parsePaymentMethods with PaymentMethod.accepts, and
 * ApiFailure.contextRejected. The stream helper collects every ChatUpdate passed to the callback,
 * so assertions can join texts or read the final update.
 */
package com.prinorio.chat

import java.io.IOException
import java.math.BigDecimal
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The relay's three stream shapes, usage counting, payment methods and context rejection. */
class RelayProtocolTest {
    private fun stream(mode: ChatMode, vararg events: String, choice: Choice? = null, complete: Boolean = false): List<ChatUpdate> {
        val updates = mutableListOf<ChatUpdate>()
        // Every event is wrapped as an "event: x" line and a data line, ended by a blank line, so
        // parsing rests on the data payloads alone.
        val sse = events.joinToString("") { "event: x\ndata: $it\n\n" }
        // requireComplete makes a reply cut off by length an error instead of partial text.
        readChatStream(sse.reader().buffered(), mode, choice, requireComplete = complete) { updates += it }
        return updates
    }

    private fun List<ChatUpdate>.text() = joinToString("") { it.text }

    @Test
    fun completionsStreamCountsVisibleOutputAndChecksTheEnd() {
        val updates = stream(
            ChatMode.COMPLETIONS,
            """{"choices":[{"delta":{"reasoning_content":"想"}}]}""",
            """{"choices":[{"delta":{"content":"你"}}]}""",
            """{"choices":[{"delta":{"content":"好"},"finish_reason":"stop"}]}""",
            """{"choices":[],"usage":{"prompt_tokens":12,"completion_tokens":50,"completion_tokens_details":{"reasoning_tokens":20,"thinking_tokens":9,"safety_tokens":5}}}""",
            """{"choices":[{"delta":{"content":"after the end"}}]}""",
        )
        // Text after the finish_reason is ignored, so the chunk after the end does not appear.
        assertEquals("你好", updates.text())
        assertEquals("想", updates.joinToString("") { it.reasoning })
        assertEquals(ChatUsage(12, 25), updates.last().usage)
        val cut = """{"choices":[{"delta":{"content":"半"},"finish_reason":"length"}]}"""
        assertEquals("对话摘要未完整生成", assertThrows(IOException::class.java) { stream(ChatMode.COMPLETIONS, cut, complete = true) }.message)
        // Without requireComplete, the same length cut keeps the partial text.
        assertEquals("半", stream(ChatMode.COMPLETIONS, cut).text())
        val open = """{"choices":[{"delta":{"content":"半"}}]}"""
        // A stream with no finish reason at all fails with the early-end message.
        assertEquals("连接提前结束，已保留收到的内容", assertThrows(IOException::class.java) { stream(ChatMode.COMPLETIONS, open) }.message)
        val silent = """{"choices":[{"delta":{"reasoning_content":"想"},"finish_reason":"stop"}]}"""
        // A reply with reasoning but no text fails even though [DONE] arrives.
        assertEquals("模型未返回文本，请尝试其他模型", assertThrows(IOException::class.java) { stream(ChatMode.COMPLETIONS, silent, "[DONE]") }.message)
        val filtered = """{"choices":[{"delta":{},"finish_reason":"content_filter"}]}"""
        // A content_filter finish after some text still throws.
        assertThrows(IOException::class.java) { stream(ChatMode.COMPLETIONS, open, filtered) }
    }

    @Test
    fun deepSeekSearchGivesSourcesActivityAndToolHistory() {
        val choice = Choice(Group(7, "DeepSeek", "", "deepseek"), "deepseek-v4-flash")
        // The javascript: source in the final call JSON never appears among the expected sources.
        val call = """"index":0,"status":"completed","action":{"type":"search","queries":["天气"]},"sources":[{"url":"https://a.example/x","title":"A"},{"url":"javascript:x"}]"""
        val updates = stream(
            ChatMode.COMPLETIONS,
            """{"choices":[{"delta":{"reasoning_content":"查一下"},"server_tool_event":{"type":"call_started","step":0,"call":{"index":0,"action":{"type":"search","queries":["天气"]}}}}]}""",
            """{"choices":[{"delta":{},"server_tool_event":{"type":"call_completed","step":0,"call":{"index":0,"status":"completed","sources":[{"url":"https://a.example/x","title":"A"}]}}}]}""",
            """{"choices":[{"delta":{"content":"晴","server_tool_calls":[{"index":0,"calls":[{$call}]}]},"finish_reason":"stop"}]}""",
            "[DONE]",
            choice = choice,
        )
        val source = ChatSource("A", "https://a.example/x", "", "", "", "")
        // The same URL reported by the completed event and again in the final calls is merged into
        // one source.
        assertEquals(listOf(source), updates.fold(emptyList<ChatSource>()) { all, it -> mergeChatSources(all, it.sources) })
        val activity = updates.fold(emptyList<ChatSearchActivity>()) { all, it -> mergeSearchActivity(all, it.searchActivity) }
        // The started and completed events for call index 0 merge into one finished search entry
        // with its query and source.
        assertEquals(listOf(ChatSearchActivity(0, 0, ChatSearchKind.SEARCH, listOf("天气"), listOf(source), true)), activity)
        val tools = updates.last().deepSeekTools!!
        assertEquals(listOf(7L, "deepseek-v4-flash", "查一下"), listOf(tools.groupId, tools.model, tools.finalReasoning))
        // The tool calls are kept as a JSON string, and the call's completed status survives in
        // it.
        assertEquals("completed", org.json.JSONArray(tools.calls).getJSONObject(0).getJSONArray("calls").getJSONObject(0).getString("status"))
    }

    @Test
    fun responsesStreamKeepsStreamedTextOnce() {
        val updates = stream(
            ChatMode.RESPONSES,
            """{"type":"response.reasoning_summary_text.delta","delta":"想"}""",
            """{"type":"response.output_text.delta","delta":"Hi"}""",
            """{"type":"response.output_text.annotation.added","annotation":{"type":"url_citation","url":"https://b.example","title":""}}""",
            """{"type":"response.completed","response":{"output":[{"content":[{"type":"output_text","text":"Hi","annotations":[{"url":"ftp://x"}]}]}],"usage":{"input_tokens":9,"output_tokens":40,"output_tokens_details":{"reasoning_tokens":15}}}}""",
        )
        // The completed response repeats "Hi", but the text is kept only once.
        assertEquals("Hi", updates.text())
        assertEquals(listOf(ChatSource("https://b.example", "https://b.example", "", "", "", "")), updates.flatMap { it.sources })
        // 25 is 40 output tokens minus 15 reasoning tokens.
        assertEquals(ChatUsage(9, 25), updates.last().usage)
        val failed = """{"type":"response.failed","response":{"error":{"message":"额度不足"}}}"""
        // The error message from response.failed becomes the exception message.
        assertEquals("额度不足", assertThrows(IOException::class.java) { stream(ChatMode.RESPONSES, failed) }.message)
    }

    @Test
    fun messagesStreamMergesUsageFromStartAndDelta() {
        val updates = stream(
            ChatMode.MESSAGES,
            """{"type":"message_start","message":{"usage":{"input_tokens":10,"cache_read_input_tokens":5,"output_tokens":1}}}""",
            """{"type":"content_block_delta","delta":{"type":"thinking_delta","thinking":"嗯"}}""",
            """{"type":"content_block_delta","delta":{"type":"text_delta","text":"好","citation":{"url":"https://c.example","title":"C"}}}""",
            """{"type":"message_delta","usage":{"output_tokens":30,"output_tokens_details":{"thinking_tokens":10,"safety_tokens":25}}}""",
            """{"type":"message_stop"}""",
        )
        assertEquals("好", updates.text())
        assertEquals("嗯", updates.joinToString("") { it.reasoning })
        assertEquals(listOf("https://c.example"), updates.flatMap { it.sources }.map { it.url })
        // Input is 10 plus 5 cache-read tokens. The message_delta's 30 output tokens, minus 10
        // thinking and 25 safety, would go below zero, and the expected output is 0.
        assertEquals(ChatUsage(15, 0), updates.last().usage)
        // An error event throws with the event's own message.
        assertEquals("过载", assertThrows(IOException::class.java) { stream(ChatMode.MESSAGES, """{"type":"error","message":"过载"}""") }.message)
    }

    @Test
    fun paymentMethodsAndAmounts() {
        val methods = parsePaymentMethods(
            JSONObject(
                """{"methods":{"wxpay":{"available":true,"single_min":"1","single_max":500,"fee_rate":"0.6"},
                "alipay":{"available":true,"display_name":"支付宝扫码","single_min":"x","currency":"USD"},
                "stripe":{"available":true},"usdt":{"available":false}}}""",
            ),
        )
        // stripe and the unavailable usdt are left out. wxpay, with no display_name, gets 微信支付 as
        // its name.
        assertEquals(listOf("alipay" to "支付宝扫码", "wxpay" to "微信支付"), methods.map { it.id to it.name })
        val (alipay, wxpay) = methods
        // alipay keeps its USD currency; wxpay, with none given, gets CNY.
        assertEquals(listOf("USD", "CNY"), methods.map { it.currency })
        assertEquals(BigDecimal("0.6"), wxpay.fee)
        assertTrue(wxpay.accepts(BigDecimal("10.50")))
        assertTrue(wxpay.accepts(BigDecimal("500")))
        // wxpay accepts amounts from 1 to 500 with at most two decimals, so 10.005, 0.99 and
        // 500.01 are all refused.
        assertFalse(wxpay.accepts(BigDecimal("10.005")))
        assertFalse(wxpay.accepts(BigDecimal("0.99")))
        assertFalse(wxpay.accepts(BigDecimal("500.01")))
        // alipay's unreadable "x" minimum and missing maximum leave 100,000 accepted, while zero
        // is still refused.
        assertTrue(alipay.accepts(BigDecimal("100000")))
        assertFalse(alipay.accepts(BigDecimal.ZERO))
        // With balance_disabled set, no methods are returned even though wxpay is available.
        assertEquals(emptyList<PaymentMethod>(), parsePaymentMethods(JSONObject("""{"balance_disabled":true,"methods":{"wxpay":{"available":true}}}""")))
    }

    @Test
    fun contextRejectionIsRecognised() {
        assertTrue(ApiFailure(400, "This model's maximum context length is 128,000 tokens").contextRejected)
        assertTrue(ApiFailure(422, "bad", "prompt_too_long").contextRejected)
        assertTrue(ApiFailure(400, "输入内容超过模型上限").contextRejected)
        // A matching phrase is not enough under status 413.
        assertFalse(ApiFailure(413, "prompt is too long").contextRejected)
        assertFalse(ApiFailure(400, "invalid model").contextRejected)
    }
}
