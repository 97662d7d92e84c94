/*
 * Round-trips a fully filled conversation history, a model choice and sign-in tokens through
 * ChatStorage. The messages set nearly every optional field: attachments, sources, reasoning time,
 * DeepSeek tool history, the answering choice and search activity. That way a single equality
 * check shows every field survives. Data saved for user id 42 is read back by a fresh ChatStorage,
 * and id 43 is checked to come back empty.
 */
package com.prinorio.chat

import androidx.test.core.app.ApplicationProvider
import com.prinorio.keystore.AndroidKeyStoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatStorageTest {
    @Test
    fun historyChoiceAndSessionRoundTrip() {
        AndroidKeyStoreStandIn.install()
        val storage = ChatStorage(ApplicationProvider.getApplicationContext())
        val choice = Choice(Group(3, "DeepSeek", "官方", "deepseek"), "deepseek-v4-flash", 128_000)
        val source = ChatSource("标题", "https://a.example", "A 站", "https://a.example/i.png", "片段", "2025-01-01")
        val prompt = Message(role = "user", text = "问", attachments = listOf(Attachment("a.txt", "text/plain", "/x/a.txt")))
        val answer = Message(
            role = "assistant", text = "答", reasoning = "想", sources = listOf(source), reasoningMillis = 1_200,
            deepSeekTools = DeepSeekToolHistory(3, "deepseek-v4-flash", "[]", "想"), answeredBy = choice,
            searchActivity = listOf(ChatSearchActivity(0, 1, ChatSearchKind.OPEN, listOf("q"), listOf(source), true, 4)),
        )
        val first = Conversation(
            title = "改过的标题", pinned = true, messages = listOf(prompt, answer), titleOrigin = ConversationTitleOrigin.Manual,
            contextSummary = ContextSummary(prompt.id, "摘要"),
            contextMeasurement = ContextMeasurement(3, "deepseek-v4-flash", answer.id, prompt.id, true, 900),
        )
        // The edit keeps the first version, with its summary and measurement, in the branch.
        val history = listOf(first.withEditedPrompt(prompt.id, "改", emptyList())!!, first.copy(id = "second"), Conversation(timestamp = 5))
        storage.saveConversations(42, history)
        // Reading through a second ChatStorage on the same context means the check does not rest
        // on anything the first instance holds in memory.
        assertEquals(history, ChatStorage(ApplicationProvider.getApplicationContext()).conversations(42))
        // A user with nothing saved gets an empty list, not null.
        assertEquals(emptyList<Conversation>(), storage.conversations(43))

        storage.saveChoice(42, choice)
        assertEquals(choice, storage.choice(42))
        // An unsaved choice reads back as null.
        assertNull(storage.choice(43))
        storage.saveTokens(Tokens("access", "refresh"))
        assertEquals(Tokens("access", "refresh"), storage.loadTokens())
        // Saving null clears the tokens, so loading afterwards gives null.
        storage.saveTokens(null)
        assertNull(storage.loadTokens())
    }
}
