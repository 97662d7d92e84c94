/*
 * Exercises the app's chat model mostly through direct calls. A test signs in through the screen,
 * then calls the model's methods and checks its ui state and its storage. Storage writes and relay
 * calls finish on coroutines that resume on the main looper. For that reason every check goes
 * through await, which idles Compose before testing its condition. A second AppViewModel, built on
 * the same storage with a fresh RelayApi, is used to check what survives a restart.
 */
package com.prinorio.chat

import androidx.compose.ui.test.onNodeWithText
import androidx.core.content.FileProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The start, the session and what AppViewModel keeps per user, run through MainActivity against the stub. */
class StartTest : AppTest() {
    private val model get() = (compose.activity.application as ChatApplication).chat

    // Idling runs the main looper, where the model's coroutines resume.
    private fun await(condition: () -> Boolean) = compose.waitUntil(10_000) { compose.waitForIdle(); condition() }

    @Test
    fun startShowsLoginWithTheSiteSettings() {
        waitForText("《用户协议》")
        compose.onNodeWithText("没有账号，去注册").assertExists()
        compose.onNodeWithText("忘记密码").assertExists()
    }

    @Test
    fun restartRestoresTheSession() {
        signIn()
        val chat = Conversation(title = "旧对话", messages = listOf(Message(role = "user", text = "你好")))
        model.ui = model.ui.copy(conversations = listOf(chat))
        model.saveConversations()
        // Saving finishes on a coroutine, so the second model is built only after storage holds
        // the conversation.
        await { model.storage.conversations(1).isNotEmpty() }
        val restarted = AppViewModel(model.storage, RelayApi(origin))
        await { !restarted.ui.restoring }
        assertEquals(SEED_EMAIL, restarted.ui.user?.email)
        assertEquals(listOf("旧对话"), restarted.ui.conversations.map { it.title })
        assertEquals("deepseek-flash", restarted.ui.choice?.model)
    }

    @Test
    fun expiredTokensAreRenewedAndARefusedRenewalSignsOut() {
        signIn()
        val first = model.ui.tokens
        // Every issued access token now counts as expired, so the profile call is refused and the
        // model must renew. The new tokens must differ from the old ones, be saved, and still
        // bring the balance of 12.5.
        relay.expireAccessTokens()
        var done = false
        model.refreshProfile { done = true }
        await { done }
        assertNotEquals(first, model.ui.tokens)
        assertEquals(model.ui.tokens, model.storage.loadTokens())
        assertEquals(12.5, model.ui.user!!.balance, 0.0)
        // A refresh token the relay no longer knows is refused: the session ends.
        model.ui = model.ui.copy(tokens = model.ui.tokens!!.copy(refresh = "rt_unknown"))
        relay.expireAccessTokens()
        model.refreshProfile()
        await { model.ui.user == null }
        assertNull(model.storage.loadTokens())
        waitForText("登录已过期，请重新登录")
    }

    @Test
    fun aChosenModelIsSavedWithItsContextWindow() {
        signIn()
        model.loadGroups()
        await { !model.ui.loadingModels }
        val openai = model.ui.groups.first { it.name == "OpenAI" }
        // Groups, and then the chosen group's models, load asynchronously while loadingModels is
        // true, so the test waits after each request.
        model.selectGroup(openai)
        await { !model.ui.loadingModels }
        val gpt = model.ui.models.first { it.id == "gpt-4.1" }
        // As ModelsScreen hands it on.
        model.selectModel(Choice(openai, gpt.id, gpt.contextWindow))
        // The stored choice carries the catalog's context window, 1047576 for gpt-4.1, not just
        // the model id.
        assertEquals(Choice(openai, "gpt-4.1", 1047576), model.storage.choice(1))
    }

    private fun file(name: String) = File(compose.activity.filesDir, name).apply { writeText(name) }

    @Test
    fun conversationsAreRenamedPinnedAndDeletedWithTheirFiles() {
        signIn()
        val kept = file("kept.txt")
        val gone = file("gone.txt")
        fun chat(file: File) = Conversation(
            messages = listOf(Message(role = "user", text = file.name, attachments = listOf(Attachment(file.name, "text/plain", file.path)))),
        )
        val (a, b, c) = listOf(chat(kept), chat(gone), chat(file("other.txt")))
        model.ui = model.ui.copy(conversations = listOf(a, b, c))
        // Trace: b is open. a is renamed with spaces that must be trimmed, then pinned and
        // unpinned again along with c. b and c are deleted. Only a remains, titled 改名 and
        // unpinned; b's file is removed while a's stays.
        model.openConversation(b.id)
        model.rename(a.id, "  改名  ")
        model.pin(a.id)
        model.pinMany(setOf(a.id, c.id), pinned = false)
        model.deleteMany(setOf(b.id, c.id))
        await { !gone.exists() }
        await { model.storage.conversations(1).size == 1 }
        val saved = model.storage.conversations(1).single()
        assertEquals("改名" to false, saved.title to saved.pinned)
        assertTrue(kept.exists())
        // The open conversation was deleted: a new chat takes its place.
        assertNull(model.ui.activeConversation)
        // Pinning after the deletions must still reach storage, which now holds a alone.
        model.pin(a.id)
        await { model.storage.conversations(1).single().pinned }
    }

    @Test
    fun atMostFiveAttachmentsAndARemovedOneIsDeleted() {
        signIn()
        val dir = File(compose.activity.cacheDir, "camera").apply { mkdirs() }
        fun add(index: Int, target: Long = model.attachmentTarget()) {
            val uri = FileProvider.getUriForFile(compose.activity, "com.prinorio.chat.camera", File(dir, "$index.txt").apply { writeText("附件 $index") })
            var done = false
            model.addAttachment(uri, "$index.txt", "text/plain", target) { done = true }
            await { done }
        }
        // Six adds use the current target, but only 0.txt to 4.txt are kept: the sixth is not
        // added once five are held.
        repeat(6) { add(it) }
        assertEquals((0..4).map { "$it.txt" }, model.ui.attachments.map { it.name })
        val first = model.ui.attachments.first()
        model.removeAttachment(first.path)
        await { !File(first.path).exists() }
        // A result for an earlier draft is dropped.
        add(6, model.attachmentTarget() - 1)
        assertEquals(4, model.ui.attachments.size)
        assertFalse(model.ui.importingAttachments)
    }
}
