package com.prinorio.chat

import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

/** The forced compaction that the overflow retry rests on (the threshold rules are in ConversationRulesTest). */
class CompactionRulesTest {
    private val group = Group(2, "OpenAI", "", "openai")
    private val small = Choice(group, "gpt-mini-4k", 4096)
    private fun turn(role: String, length: Int) = Message(role = role, text = "字".repeat(length))
    private val history = Conversation(messages = listOf(turn("user", 2000), turn("assistant", 60), turn("user", 2000)))

    @Test
    fun forcedCompactionWorksWithoutAWindowAndFailsWithoutHistory() = runBlocking<Unit> {
        val unknown = small.copy(contextWindow = null)
        val forced = prepareRequestContext(history, unknown, null, false, 0, 1_048_576, force = true) { _, _ -> "摘要" }
        assertEquals(history.messages[1].id, forced.summary!!.throughMessageId)
        // Nothing before the latest prompt: nothing to compact, so no retry can help.
        val alone = Conversation(messages = listOf(turn("user", 5000)))
        assertNull(prepareRequestContext(alone, unknown, null, false, 0, 1_048_576, force = true) { _, _ -> "摘要" }.summary)
        assertThrows(IOException::class.java) {
            runBlocking { prepareRequestContext(alone, small, 4096, false, 0, requireBelowThreshold = true) { _, _ -> "摘要" } }
        }
    }
}
