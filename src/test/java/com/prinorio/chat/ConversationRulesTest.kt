/*
 * Checks pure conversation rules without any UI. withEditedPrompt forks a branch, versionOf
 * numbers the versions, and moveVersion switches between them. The file also covers
 * harnessPressurePolicy thresholds, RequestContext.outputLimit, and prepareRequestContext
 * compaction, including its summarizer callback. u1, a1, u2 and a2 form a two-turn base. The photo
 * on u2 lets the test check that attachments of a version that has been edited away are still
 * reported.
 */
package com.prinorio.chat

import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** Branches of edited prompts and the context compaction thresholds. */
class ConversationRulesTest {
    private val photo = Attachment("p.jpg", "image/jpeg", "/nowhere/p.jpg")
    private val u1 = Message(role = "user", text = "问一")
    private val a1 = Message(role = "assistant", text = "答一")
    private val u2 = Message(role = "user", text = "问二", attachments = listOf(photo))
    private val a2 = Message(role = "assistant", text = "答二")

    @Test
    fun editForksABranchAndMoveRestoresEachVersion() {
        val summary = ContextSummary(a1.id, "摘要")
        val base = Conversation(
            messages = listOf(u1, a1, u2, a2),
            contextSummary = summary,
            contextMeasurement = ContextMeasurement(1, "m", a2.id, a1.id, false, 100),
        )
        // Only user prompts can be edited: editing an assistant message gives null.
        assertNull(base.withEditedPrompt(a1.id, "答案不能改", emptyList()))
        // A prompt that is blank after trimming is refused with null.
        assertNull(base.withEditedPrompt(u2.id, "  ", emptyList()))
        // The surrounding spaces are trimmed, as the next assertions show.
        val edited = base.withEditedPrompt(u2.id, " 新问题 ", emptyList())!!
        val replacement = edited.messages.last()
        // The edit drops the edited prompt and everything after it, including a2, and appends the
        // replacement prompt with no reply yet.
        assertEquals(listOf(u1, a1), edited.messages.dropLast(1))
        assertEquals("新问题", replacement.text)
        // The summary ends before the fork and stays; the measurement covered the replaced reply.
        assertEquals(summary, edited.contextSummary)
        assertNull(edited.contextMeasurement)
        // The replacement is version 2 of 2, and the original u2 stays reachable as version 1 of
        // 2.
        assertEquals(MessageVersion(2, 2), edited.versionOf(replacement.id))
        assertEquals(MessageVersion(1, 2), edited.versionOf(u2.id))
        // allAttachments still lists u2's photo although u2 is no longer in messages.
        assertTrue(photo in edited.allAttachments())

        val back = edited.moveVersion(replacement.id, -1)!!
        // Moving back brings back the original messages and also the measurement dropped by the
        // edit, which was kept with that version.
        assertEquals(base.messages, back.messages)
        assertEquals(base.contextMeasurement, back.contextMeasurement)
        // Moving before the first or past the last version gives null instead of clamping.
        assertNull(back.moveVersion(u2.id, -1))
        assertNull(back.moveVersion(u2.id, 2))
        val forward = back.moveVersion(u2.id, 1)!!
        assertEquals(edited.messages, forward.messages)
        assertNull(forward.contextMeasurement)

        val third = forward.withEditedPrompt(replacement.id, "再改", emptyList())!!
        // Editing a prompt that already has versions adds a third version to the same branch, so
        // there is still one branch.
        assertEquals(1, third.branches.size)
        assertEquals(MessageVersion(3, 3), third.versionOf(third.messages.last().id))
        // Two steps back (from version 3 to the replacement, then from the replacement to u2)
        // rebuild the original four messages.
        assertEquals(listOf(u1, a1, u2, a2), third.moveVersion(third.messages.last().id, -1)!!.moveVersion(replacement.id, -1)!!.messages)
    }

    @Test
    fun pressurePolicyThresholds() {
        // Worked figures for a 128,000 budget with 8,000 reserved for output. The 65,536 in the
        // result is the fixed headroom, and 54,464 equals 128,000 − 8,000 − 65,536.
        assertEquals(HarnessPressurePolicy(54_464, 19_200, 65_536), harnessPressurePolicy(128_000, 8_000))
        // Too small for the fixed headroom: a sixteenth of the budget instead.
        assertEquals(HarnessPressurePolicy(12_800, 2_560, 1_000), harnessPressurePolicy(16_000, 0))
        // No policy is returned when the output reservation uses the whole budget or when the
        // budget is zero.
        assertNull(harnessPressurePolicy(8_000, 8_000))
        assertNull(harnessPressurePolicy(0, 0))
        // With 1,000 as the third argument and a 300,000 window, the limit is 298,872. The two
        // null cases show that a 1,048,576 window or a gpt model gets no limit here.
        assertEquals(298_872, RequestContext(emptyList(), null, 1_000).outputLimit("deepseek-flash", 300_000))
        assertNull(RequestContext(emptyList(), null, 1_000).outputLimit("deepseek-flash", 1_048_576))
        assertNull(RequestContext(emptyList(), null, 1_000).outputLimit("gpt-x", 300_000))
    }

    @Test
    fun compactionSummarisesOlderTurnsOnlyAboveTheThreshold() = runBlocking {
        val long = { role: String -> Message(role = role, text = "长".repeat(500)) }
        val old = listOf(long("user"), long("assistant"))
        val kept = listOf(long("user"), long("assistant"), Message(role = "user", text = "继续"))
        val conversation = Conversation(messages = old + kept)
        val choice = Choice(Group(1, "g", ""), "gpt-x")
        var asked: Pair<List<Message>, Int>? = null
        val compacted = mutableListOf<ContextSummary>()
        // A 2,000 budget forces compaction of the 2,003-character history. The summarizer records
        // the messages and limit it was given.
        val context = prepareRequestContext(conversation, choice, 2_000, false, onCompacted = { compacted += it }) { messages, limit ->
            asked = messages to limit
            "较早的摘要"
        }
        // The summarizer gets the older turn followed by one more message, which the test does not
        // check.
        assertEquals(old, asked!!.first.dropLast(1))
        // 125 is the limit passed to the summarizer for this budget.
        assertEquals(125, asked!!.second)
        assertEquals(listOf(ContextSummary(old.last().id, "较早的摘要")), compacted)
        assertEquals(compacted.single(), context.summary)
        // After compaction the context holds two leading messages and then the untouched later
        // turn and newest prompt.
        assertEquals(kept, context.messages.drop(2))
        assertTrue(context.estimatedInput < 1_600)

        // With a 100,000 budget the summarizer must not be called, since calling it would throw.
        val roomy = prepareRequestContext(conversation, choice, 100_000, false) { _, _ -> error("not below the threshold") }
        assertEquals(conversation.messages, roomy.messages)
        // A stored summary is reused while the newest prompt stays raw.
        val resumed = prepareRequestContext(conversation.copy(contextSummary = compacted.single()), choice, 100_000, false) { _, _ -> "" }
        // With a stored summary the same compacted shape comes back even with ample room, and the
        // new summarizer's empty result is not used.
        assertEquals(context.messages.map { it.text }, resumed.messages.map { it.text })
        // A summary that does not shorten the history fails only when the caller needs it below the threshold.
        val useless: suspend (List<Message>, Int) -> String = { _, _ -> "长".repeat(1_200) }
        val unchanged = prepareRequestContext(conversation, choice, 2_000, false, summarize = useless)
        assertEquals(conversation.messages, unchanged.messages)
        // A 1,200-character summary does not shorten the history: the messages are kept whole and
        // compactionFailed is set.
        assertTrue(unchanged.compactionFailed)
        assertThrows(IOException::class.java) {
            runBlocking { prepareRequestContext(conversation, choice, 2_000, false, requireBelowThreshold = true, summarize = useless) }
        }
        // Returning Unit makes runBlocking's result, and so the test method, return Unit, which
        // JUnit requires of test methods.
        Unit
    }
}
