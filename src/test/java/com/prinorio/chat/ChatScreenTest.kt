/*
 * Drives the chat page the way a user does, through Compose test finders, for the history drawer,
 * file attachments and the hold-to-talk voice overlay. Each test begins with start, which signs in
 * and waits until a model choice is set. The private helpers turn each step into a tap or a wait.
 * send replaces the composer text, checks that the send button is displayed and at least 24dp
 * wide, presses it, and waits for the prompt to appear in 「」 brackets. menu long-presses a history
 * row and then picks an item from the menu that opens.
 */
package com.prinorio.chat

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertWidthIsAtLeast
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import java.io.File
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The chat page's drawer, attachments and voice, as a user drives them (replies: GenerationTest). */
class ChatScreenTest : AppTest() {
    /** Signs in and waits for the default model, which loads after the chat shows. */
    private fun start() {
        signIn()
        compose.waitUntil(10_000) { chat.ui.choice != null }
    }

    private fun shown(text: String, present: Boolean = true) = waitForText(text, present = present)

    private fun send(text: String) {
        compose.onNode(hasSetTextAction()).performTextReplacement(text)
        compose.onNodeWithText("发送").assertIsDisplayed().assertWidthIsAtLeast(24.dp)
        click("发送")
        // Sending counts as done once the prompt is shown inside 「」, not as soon as the button is
        // pressed.
        shown("「$text」")
    }

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    private fun menu(title: String, item: String) {
        // The long press on a row title opens its item menu; the item is clicked by its text.
        compose.onNodeWithText(title).performTouchInput { longClick() }
        click(item)
    }

    @Test
    fun drawerStartsRenamesPinsSearchesAndDeletes() {
        start()
        send("鲸鱼问题")
        // The click-action matcher makes the tap land on the clickable new-chat control, not on
        // some other node with the same text.
        compose.onNode(hasText("新对话") and hasClickAction()).performClick()
        send("海豚问题")
        click("历史")
        menu("海豚问题", "重命名")
        // The rename field opens already holding the current title, so it is found by that text
        // and replaced.
        compose.onNode(hasSetTextAction() and hasText("海豚问题")).performTextReplacement("海豚")
        click("确定")
        menu("鲸鱼问题", "置顶")
        shown("已置顶")
        click("搜索")
        compose.onNode(hasSetTextAction()).performTextReplacement("鲸鱼")
        // The search narrows the list, so the other conversation's title is no longer shown.
        shown("海豚", present = false)
        click("鲸鱼问题")
        shown("「鲸鱼问题」")
        click("历史")
        menu("海豚", "删除")
        // The first delete comes from the row menu; this second one confirms it.
        click("删除")
        shown("海豚", present = false)
    }

    @Test
    fun attachmentIsAddedRemovedAndSent() {
        start()
        val activity = compose.activity
        // The file is placed under cacheDir/camera because the URI is built with the package's
        // .camera authority, and FileProvider.getUriForFile throws for files outside the
        // provider's configured paths.
        val file = File(activity.cacheDir, "camera/note.txt").apply { parentFile!!.mkdirs(); writeText("鲸鱼笔记") }
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.camera", file)
        fun attach() {
            click("添加")
            click("文件")
            val shadow = shadowOf(activity)
            // No picker runs under Robolectric, so the test takes the intent the app started for a
            // result and answers it with RESULT_OK and the file URI, as a picker would.
            shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
            shown("note.txt")
        }
        attach()
        click("移除")
        shown("note.txt", present = false)
        attach()
        send("看附件")
        // The stub's reply reports how many attachments came with the prompt, so this shows the
        // file was sent along.
        shown("我收到了 1 个附件")
    }

    // Real text widths, so the composer's row is laid out as on a phone.
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test
    fun voiceOverlayShowsWhileHoldingAndSendStaysShown() {
        start()
        // The microphone feature and RECORD_AUDIO are set up first, then the activity is recreated
        // so the screen is built again with both in place.
        shadowOf(compose.activity.packageManager).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true)
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        compose.activityRule.scenario.recreate()
        click("语音")
        // The press starts at the centre of the hold button's bounds and stays down across the
        // following performTouchInput calls until up().
        val hold = compose.onNodeWithText("按住 说话").fetchSemanticsNode().boundsInRoot.center
        compose.onRoot().performTouchInput { down(hold) }
        shown("松开发送，上滑取消")
        // Sliding 300px upward while still holding switches the overlay from the send hint to the
        // cancel hint.
        compose.onRoot().performTouchInput { moveBy(Offset(0f, -300f)) }
        shown("松开手指，取消发送")
        compose.onRoot().performTouchInput { up() }
        shown("松开手指", present = false)
        click("键盘")
        // After the cancelled recording, switching back to the keyboard must still leave a working
        // send button.
        send("语音之后")
    }
}
