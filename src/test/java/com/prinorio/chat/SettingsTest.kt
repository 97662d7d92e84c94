/*
 * Drives the settings screens through the composed UI. Each test signs in, reaches settings from
 * the history page and then checks one subpage. The check is made on screen, in the app's storage,
 * in the intent Robolectric recorded, or in the shadowed TextToSpeech. Taps go through click,
 * which fires the OnClick semantics action rather than a touch. The model property reaches the
 * application's live chat model, so storage checks see what the screens wrote.
 */
package com.prinorio.chat

import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.TextLayoutResult
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/** The settings page and the pages it opens, run through MainActivity against the stub. */
class SettingsTest : AppTest() {
    private val model get() = (compose.activity.application as ChatApplication).chat

    // Robolectric's screen is small: a tap would miss rows below its edge, the click action does not.
    private fun click(text: String, substring: Boolean = false) =
        compose.onNodeWithText(text, substring).performSemanticsAction(SemanticsActions.OnClick)

    /**
     * Waiting for the update row means the settings page is composed before a test taps any of its
     * rows.
     */
    private fun openSettings() {
        signIn()
        click("历史")
        click("设置")
        waitForText("检查更新")
    }

    @Test
    fun settingsShowTheBalanceAndTheNewerRelease() {
        openSettings()
        compose.onNodeWithText("余额：12.50").assertExists()
        click("检查更新")
        waitForText("发现新版本 0.3.0")
        click("下载新版本")
        // Robolectric records started activities instead of launching them, so the download
        // button's intent is read back here and its data must be the release file's address.
        assertEquals(
            "https://release.example/downloads/prinorio-chat-0.3.0.apk",
            shadowOf(compose.activity).nextStartedActivity.dataString,
        )
    }

    @Test
    fun aModelChosenFromTheCatalogSurvivesARestart() {
        openSettings()
        click("模型")
        waitForText("Anthropic")
        click("OpenAI")
        waitForText("上下文 4096 tokens")
        click("gpt-4.1")
        compose.onNodeWithText("gpt-4.1").assertIsSelected()
        // A second model built on the same storage has to restore gpt-4.1, with its context window
        // of 1047576, from storage alone; the wait idles the main looper each round until its
        // restoring flag clears.
        val restarted = AppViewModel(model.storage, RelayApi(origin))
        compose.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idle()
            !restarted.ui.restoring
        }
        assertEquals("gpt-4.1" to 1047576, restarted.ui.choice?.let { it.model to it.contextWindow })
    }

    @Test
    fun theChosenFontSizeIsTheChatsTextSize() {
        openSettings()
        click("字体大小")
        click("21")
        click("返回")
        click("返回聊天")
        compose.onNode(hasSetTextAction()).performTextReplacement("字号")
        click("发送")
        waitForText("「字号」")
        // Waiting for the reply's 「字号」 lets the exchange finish. Then every node whose whole text
        // is 字号 is asked for its layout through GetTextLayoutResult, and nodes without that action
        // give null. At least one must have been laid out at 21.
        val sizes = compose.onAllNodesWithText("字号", useUnmergedTree = true).fetchSemanticsNodes().map { node ->
            val layout = mutableListOf<TextLayoutResult>()
            node.config.getOrNull(SemanticsActions.GetTextLayoutResult)?.action?.invoke(layout)
            layout.firstOrNull()?.layoutInput?.style?.fontSize?.value
        }
        assertTrue("$sizes", 21f in sizes)
    }

    @Test
    fun aVoiceIsChosenAndSampled() {
        // The voice must be in the TTS shadow, and the engine's init reported as a success, before
        // the page opens, so the voice list has an entry to offer.
        ShadowTextToSpeech.addVoice(Voice("zh-test", Locale.CHINA, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, emptySet()))
        val speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        speech.onInitListener.onInit(TextToSpeech.SUCCESS)
        openSettings()
        click("朗读音色")
        click("离线 1", substring = true)
        click("试听")
        // Choosing the voice stores its name under key 1, and 试听 speaks a fixed sample sentence.
        assertEquals("zh-test", model.storage.voice(1))
        assertEquals("你好，这是一段朗读音色试听。", speech.lastSpokenText)
    }

    @Test
    fun theAccountPageSignsOut() {
        openSettings()
        click("账户")
        waitForText("12.50")
        click("退出登录")
        waitForText("登录流桥")
        assertNull(model.storage.loadTokens())
    }
}
