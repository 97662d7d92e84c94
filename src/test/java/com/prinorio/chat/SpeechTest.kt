/*
 * Checks copying and reading aloud on the chat page. reply sends a prompt and waits until nothing
 * is generating and the last message is the assistant's, then returns that text. press hits the
 * last clickable node carrying a word, which belongs to the newest reply.
 */
package com.prinorio.chat

import android.content.ClipboardManager
import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/** Replies read aloud (by hand, or by themselves when unmuted) and copied, on the chat page. */
class SpeechTest : AppTest() {
    private fun reply(prompt: String): String {
        compose.onNode(hasSetTextAction()).performTextReplacement(prompt)
        press("发送")
        waitUntil(20_000) { chat.ui.generatingIds.isEmpty() && chat.ui.activeConversation?.messages?.last()?.role == "assistant" }
        return chat.ui.activeConversation!!.messages.last().text
    }

    // The last of the buttons with this word: a reply's come after its prompt's.
    private fun press(word: String) = compose.onAllNodes(hasText(word) and hasClickAction()).onLast().performClick()

    @Test
    fun repliesAreCopiedAndReadByHandWhileMutedAndByThemselvesWhenUnmuted() {
        // The engine's init is reported as a success before the chat opens, so speaking can work.
        val speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        speech.onInitListener.onInit(TextToSpeech.SUCCESS)
        ready()

        val first = reply("你好")
        // Nothing has been spoken yet: while muted, replies are not read by themselves.
        assertNull(speech.lastSpokenText)
        press("复制")
        val clipboard = compose.activity.getSystemService(ClipboardManager::class.java)
        assertEquals(first, clipboard.primaryClip!!.getItemAt(0).text.toString())
        press("朗读")
        waitUntil { speech.lastSpokenText != null }
        assertEquals(first, speech.lastSpokenText)

        // Pressing 静音 turns muting off here, so the next reply is spoken without a tap.
        press("静音")
        val second = reply("再讲一句")
        waitUntil { speech.lastSpokenText == second }
    }
}
