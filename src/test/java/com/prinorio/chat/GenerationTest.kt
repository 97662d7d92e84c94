/*
 * Runs replies on the chat page against the relay stub. The tests cover streaming and saving,
 * thinking and web search, a model group taken away mid-session, stop, regenerate, edited
 * versions, compaction and the retry after a context rejection, and the foreground
 * GenerationService. reply presses a button, waits until chat.ui.generatingIds is empty, then
 * returns the last message of the active conversation. Tests that need a reply still running call
 * chat.send inside runOnUiThread, so the next step happens in the same main-thread turn.
 */
package com.prinorio.chat

import android.content.pm.ServiceInfo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

/** Replies asked for on the chat page against the relay stub. */
class GenerationTest : AppTest() {
    /**
     * Throws if there is no active conversation; each test sends something first.
     */
    private val active get() = chat.ui.activeConversation!!

    private fun await(done: () -> Boolean) = waitUntil(20_000, done)

    private fun type(text: String) = compose.onNode(hasSetTextAction()).performTextReplacement(text)

    private fun press(word: String) = compose.onNodeWithText(word).performClick()

    /** Presses [button] and waits for the reply it starts. */
    private fun reply(button: String = "发送"): Message {
        press(button)
        await { chat.ui.generatingIds.isEmpty() }
        return active.messages.last()
    }

    @Test
    fun promptGetsStreamedReplyShownAndSaved() {
        ready()
        type("你好，介绍一下你自己")
        val reply = reply()
        // The stub's reply starts with a marker naming the model that answered.
        assertTrue(reply.text.startsWith("（deepseek-flash 替身回复）"))
        waitForText(reply.text)
        // Saving may finish after the reply is shown, so the test waits for storage to hold both
        // the title and the final reply text.
        compose.waitUntil(5_000) {
            chat.storage.conversations(chat.ui.user!!.id).any { saved ->
                saved.title == "你好，介绍一下你自己" && saved.messages.last().let { it.id == reply.id && it.text == reply.text }
            }
        }
    }

    @Test
    fun deepThinkingAndWebSearchShowReasoningAndSources() {
        ready()
        press("深度思考")
        press("联网搜索")
        type("北京今天的天气")
        reply()
        waitForText("已深度思考（用时")
        waitForText("先搜索「北京今天的天气」")
        waitForText("搜索：北京今天的天气")
        // The stub's search results give two sources, which the page counts.
        waitForText("2 个来源")
    }

    @Test
    fun aGroupTakenAwayIsDroppedForTheDefaultModel() {
        signIn()
        compose.waitUntil(10_000) { chat.ui.groups.isNotEmpty() }
        val kimi = chat.ui.groups.first { it.name == "Kimi" }
        // Kimi is chosen directly, and only then does the relay forbid that group, so the next
        // send is refused with 403.
        compose.runOnUiThread { chat.selectModel(Choice(kimi, "kimi-k2", 131_072)) }
        relay.forbidGroup(SEED_EMAIL, kimi.id)
        val before = relayLog().size
        type("蓝鲸有多长")
        press("发送")
        waitForText("当前账号无权使用该分组")
        await { chat.ui.choice?.model == "deepseek-flash" }
        // The fallback choice is also saved for the user, not only shown.
        assertEquals(chat.ui.choice, chat.storage.choice(chat.ui.user!!.id))
        // The list was loaded again, without the group.
        assertTrue(chat.ui.groups.none { it.id == kimi.id })
        // Relay log lines read "METHOD path status", and the check only looks at lines logged
        // since before.
        assertTrue("POST /api/v1/jingyi/groups/${kimi.id}/v1/chat/completions 403" in relayLog().drop(before))
        type("蓝鲸有多长")
        reply()
        // The retry goes to group 1, the DeepSeek default, and succeeds.
        await { "POST /api/v1/jingyi/groups/1/v1/chat/completions 200" in relayLog().drop(before) }
    }

    @Test
    fun stopEndsTheReplyAndKeepsThePrompt() {
        ready()
        // In one main-thread turn, so the reply can't have ended by itself.
        compose.runOnUiThread { chat.send("讲个故事"); chat.stop() }
        // generationCount falls to 0 once the stopped reply has ended.
        compose.waitUntil(5_000) { chat.generationCount.value == 0 }
        compose.onNodeWithText("发送").assertExists()
        // Only the prompt remains; the stopped reply leaves no assistant message.
        assertEquals(listOf("讲个故事"), active.messages.map { it.text })
    }

    @Test
    fun regenerateReplacesTheReply() {
        ready()
        type("你好")
        val first = reply()
        val second = reply("重新生成")
        assertNotEquals(first.id, second.id)
        assertEquals(first.text, second.text)
        // The new reply replaces the old one rather than being added, so the conversation still
        // holds one prompt and one reply.
        assertEquals(listOf("user", "assistant"), active.messages.map { it.role })
    }

    @Test
    fun editMakesVersionsToMoveBetween() {
        ready()
        type("第一个问题")
        reply()
        press("编辑")
        type("改过的问题")
        // The stub's reply contains the prompt, which shows the edited text was sent.
        assertTrue(reply().text.contains("改过的问题"))
        // The version counter reads current / total.
        waitForText("2 / 2")
        press("上一版")
        waitForText("1 / 2")
        assertEquals(listOf("第一个问题"), active.messages.filter { it.role == "user" }.map { it.text })
    }

    @Test
    fun longConversationIsCompactedForTheSmallWindowModel() {
        // A 4,096 window with two 2,000-character prompts pushes the second request over the
        // threshold, so it is compacted before sending.
        ready("gpt-mini-4k", 4096)
        type("甲".repeat(2000))
        reply()
        type("乙".repeat(2000))
        // The stub's reply contains this phrase when the request it received carried an earlier
        // summary.
        assertTrue(reply().text.contains("我参考了较早对话摘要"))
        assertNotNull(active.contextSummary)
    }

    @Test
    fun contextRejectedByTheRelayIsRetriedOnceCompacted() {
        // With no known window nothing is compacted ahead of sending, so it is the relay's 400
        // that triggers compaction and a resend.
        ready("gpt-mini-4k", null)
        type("甲".repeat(2000))
        reply()
        val before = relayLog().size
        type("乙".repeat(2500))
        assertTrue(reply().text.contains("我参考了较早对话摘要"))
        // Exactly one request was rejected with 400; the compacted retry went through.
        assertEquals(1, relayLog().drop(before).count { it.endsWith("/v1/chat/completions 400") })
    }

    @Test
    fun serviceRunsWhileReplyStreamsAndStopsAfter() {
        ready()
        val service = Robolectric.buildService(GenerationService::class.java).create()
        // One main-thread step, so the reply is still streaming when the service starts.
        compose.runOnUiThread {
            chat.send("你好")
            // startCommand runs in the same turn as send, while the reply is still streaming.
            service.startCommand(0, 1)
        }
        // The wake lock is taken only while a reply streams.
        assertTrue(ShadowPowerManager.getLatestWakeLock()!!.isHeld)
        val intent = shadowOf(compose.activity.application).nextStartedService
        // Sending also started GenerationService.
        assertEquals(GenerationService::class.java.name, intent.component!!.className)
        // The service stops itself once no reply is running.
        await { shadowOf(service.get()).isStoppedBySelf }
        assertEquals(0, chat.generationCount.value)
    }

    @Test
    fun foregroundTimeoutStopsTheRepliesAndTellsTheUser() {
        ready()
        val service = Robolectric.buildService(GenerationService::class.java).create().get()
        compose.runOnUiThread {
            chat.send("你好")
            // onTimeout is the foreground-service timeout callback, here for the dataSync type.
            service.onTimeout(1, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        }
        assertTrue(shadowOf(service).isStoppedBySelf)
        compose.waitUntil(5_000) { chat.generationCount.value == 0 }
        // The running reply is stopped and the user is told the background time ran out.
        waitForText("后台运行时间已到")
    }
}
