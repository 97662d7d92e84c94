/*
 * Draws the chat input bar, the attachment tray that slides out above it, and the overlay shown
 * while holding to talk. ChatComposer reads the draft, the edit target and ChatUiState from its
 * caller and holds only scroll state. Every user action leaves through a callback or a ChatAction
 * passed to onAction. Opening the tray, switching to voice and the hold-to-talk gesture are driven
 * from ChatComposer, while the caller owns the tray's progress value and the overlay's listening
 * and cancelling flags.
 */
package com.prinorio.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val ComposerBackground = Color(0xFF1F1F1F)
/**
 * Used for the placeholder, the attachment chip borders and toggles that are off.
 */
private val Hint = Color(0xFF8C8C8C)
/**
 * Colours the overlay text and level bar once releasing will cancel the recording.
 */
private val CancelRed = Color(0xFFFF6B6B)

/**
 * Lays out from top to bottom an optional edit banner, the attachment chips, either the
 * hold-to-talk box or the text field, and a bottom row of toggles and actions.
 */
@Composable
internal fun ChatComposer(
    draft: String,
    onDraft: (String) -> Unit,
    editing: Message?,
    cancelEdit: () -> Unit,
    state: ChatUiState,
    trayOpen: Boolean,
    trayProgress: State<Float>,
    voiceMode: Boolean,
    onVoiceMode: (Boolean) -> Unit,
    openAttachment: (Attachment) -> Unit,
    toggleTray: () -> Unit,
    startVoiceHold: () -> Unit,
    cancelOnRelease: (Boolean) -> Unit,
    finishVoiceHold: (Boolean) -> Unit,
    sendDraft: (String) -> Unit,
    onAction: (ChatAction) -> Unit,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp)
            .background(ComposerBackground, RoundedCornerShape(20.dp))
            .padding(8.dp),
    ) {
        // While a message is being edited, a banner offers to cancel the edit, the placeholder
        // changes, and the voice switch is hidden.
        if (editing != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("编辑消息", Modifier.weight(1f).padding(start = 8.dp), color = Accent, fontSize = 13.sp)
                GlyphButton(Glyph.Close, cancelEdit, word = "取消")
            }
        }
        // The row also appears when importing has started and no chip exists yet, so the "adding"
        // label is visible at once.
        if (state.attachments.isNotEmpty() || state.importing) {
            Row(Modifier.horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
                state.attachments.forEach { attachment ->
                    Row(
                        Modifier.padding(end = 6.dp).border(1.dp, Hint, RoundedCornerShape(10.dp)),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Long names are capped at 140 dp and end in an ellipsis; tapping the name
                        // opens the file.
                        Text(
                            attachment.name,
                            Modifier.widthIn(max = 140.dp).clickable { openAttachment(attachment) }.padding(start = 10.dp),
                            color = Color.White,
                            fontSize = 13.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // Removal is by path, so the caller decides which stored file goes.
                        GlyphButton(Glyph.Close, { onAction(ChatAction.RemoveAttachment(attachment.path)) }, word = "移除")
                    }
                }
                if (state.importing) Text("正在添加…", color = Hint, fontSize = 13.sp)
            }
        }
        if (voiceMode) {
            // pointerInput(Unit) never restarts its block, so the gesture reads these updated
            // states to call the latest callbacks and not the ones from the first composition.
            val start by rememberUpdatedState(startVoiceHold)
            val cancel by rememberUpdatedState(cancelOnRelease)
            val finish by rememberUpdatedState(finishVoiceHold)
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .background(Color(0xFF2A2A2A), RoundedCornerShape(14.dp))
                    .pointerInput(Unit) {
                        // Each gesture runs once per press: start on the first touch, track that
                        // pointer, then finish once.
                        awaitEachGesture {
                            val down = awaitFirstDown()
                            down.consume()
                            start()
                            // Sliding up past the limit arms the cancel; sliding back disarms it.
                            val limit = 64.dp.toPx()
                            var cancelling = false
                            do {
                                // Only the pointer that went down is followed. If its change is
                                // missing from an event, the loop ends and finish runs with the
                                // current cancel state.
                                val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                                change.consume()
                                // Screen y grows downwards, so a positive difference means the
                                // finger moved up. At a density of 2, the limit is 128 px: a
                                // finger pressed at y=500 that reaches y=360 has slid 140 px,
                                // which arms the cancel.
                                val slid = down.position.y - change.position.y > limit
                                // cancel is called only when the armed state flips, not on every
                                // move.
                                if (slid != cancelling) {
                                    cancelling = slid
                                    cancel(slid)
                                }
                            } while (change.pressed)
                            // The release reports whether the cancel was armed when the finger
                            // lifted.
                            finish(cancelling)
                        }
                    },
                contentAlignment = Alignment.Center,
            ) { Text("按住 说话", color = Color.White, fontSize = 15.sp) }
        } else {
            // The caller holds the draft. The field grows to six lines and then scrolls, and the
            // placeholder is drawn only while the draft is empty.
            BasicTextField(
                draft,
                onDraft,
                Modifier.fillMaxWidth().heightIn(min = 40.dp).padding(horizontal = 8.dp, vertical = 10.dp),
                textStyle = TextStyle(color = Color.White, fontSize = 16.sp),
                cursorBrush = SolidColor(Accent),
                maxLines = 6,
                decorationBox = { field ->
                    if (draft.isEmpty()) Text(if (editing != null) "修改消息" else "给 AI 发送消息", color = Hint, fontSize = 16.sp)
                    field()
                },
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The actions keep their width; the toggles take what is left and scroll.
            Row(Modifier.weight(1f).horizontalScroll(rememberScrollState())) {
                GlyphToggle(Glyph.Reason, state.deep) { onAction(ChatAction.ToggleReasoning) }
                GlyphToggle(Glyph.SearchWeb, state.search) { onAction(ChatAction.ToggleSearch) }
            }
            // The voice switch shows only when voice is available and no edit is running; it swaps
            // between the keyboard and microphone glyphs.
            if (state.voiceAvailable && editing == null) {
                if (voiceMode) GlyphButton(Glyph.Keyboard, { onVoiceMode(false) })
                else GlyphButton(Glyph.Voice, { onVoiceMode(true) })
            }
            // At most 5 attachments go with one message.
            GlyphButton(
                Glyph.Add,
                toggleTray,
                Modifier.graphicsLayer { rotationZ = 45f * trayProgress.value },
                enabled = trayOpen || state.attachments.size < CHAT_ATTACHMENT_LIMIT,
            )
            // While a reply is streaming, Stop takes the place of Send.
            if (state.generating) {
                GlyphButton(Glyph.Stop, { onAction(ChatAction.Stop) })
            } else {
                // Sending is blocked while an import runs, and needs either non-blank text or at
                // least one attachment.
                GlyphButton(
                    Glyph.Send,
                    { sendDraft(draft) },
                    enabled = !state.importing && (draft.isNotBlank() || state.attachments.isNotEmpty()),
                )
            }
        }
    }
}

/**
 * Draws a glyph's word as a bordered chip that works as a switch for accessibility. It does not
 * change its own state: it only calls onToggle and shows whatever on is passed back.
 */
@Composable
private fun GlyphToggle(glyph: Glyph, on: Boolean, onToggle: () -> Unit) {
    Text(
        glyph.word,
        Modifier
            .padding(end = 6.dp)
            .border(1.dp, if (on) Accent else Hint, RoundedCornerShape(14.dp))
            .toggleable(on, role = Role.Switch) { onToggle() }
            .padding(horizontal = 10.dp, vertical = 6.dp),
        color = if (on) Accent else Hint,
        fontSize = 13.sp,
    )
}

/**
 * The tray's height and opacity follow progress, so it grows and fades in step with the caller's
 * animation. For example, a progress of 0.5 on a non-compact layout gives 44 dp at half opacity.
 */
@Composable
internal fun AttachmentTray(
    open: Boolean,
    progress: State<Float>,
    compact: Boolean,
    topPadding: Dp,
    onAction: (ChatAction) -> Unit,
) {
    // The tray stays composed while a closing animation is still running and disappears only once
    // it is closed and progress has reached 0.
    if (!open && progress.value == 0f) return
    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = topPadding)
            .height((if (compact) 56.dp else 88.dp) * progress.value)
            .clipToBounds()
            .graphicsLayer { alpha = progress.value },
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Once open turns false, the buttons are disabled, so a tray that is fading out cannot be
        // tapped.
        GlyphButton(Glyph.Camera, { onAction(ChatAction.TakePhoto) }, enabled = open)
        GlyphButton(Glyph.Image, { onAction(ChatAction.PickImage) }, enabled = open)
        GlyphButton(Glyph.File, { onAction(ChatAction.PickFile) }, enabled = open)
    }
}

/** Shown while holding to talk: the microphone level, and how releasing will end. */
@Composable
internal fun VoiceHoldOverlay(
    listening: Boolean,
    cancelling: Boolean,
    readMeter: () -> VoiceMeter,
    modifier: Modifier,
    onSend: () -> Unit,
    onCancel: () -> Unit,
) {
    // The gradient runs from transparent to almost opaque black, which keeps the bottom text
    // readable over the chat.
    Column(
        modifier.background(Brush.verticalGradient(listOf(Color.Transparent, Color(0xF0000000)))),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Bottom,
    ) {
        // The text tells the user how releasing will end, and turns red once the upward slide has
        // armed the cancel.
        Text(
            if (cancelling) "松开手指，取消发送" else "松开发送，上滑取消",
            color = if (cancelling) CancelRed else Color.White,
            fontSize = 15.sp,
        )
        // The level is read while drawing, so it changes without recomposing.
        LinearProgressIndicator(
            { readMeter().amplitude ?: 0f },
            Modifier.fillMaxWidth(0.6f).padding(vertical = 20.dp),
            color = if (cancelling) CancelRed else Accent,
        )
        // Both buttons work only while listening is true.
        Row(Modifier.padding(bottom = 24.dp)) {
            GlyphButton(Glyph.Close, onCancel, enabled = listening, word = "取消")
            GlyphButton(Glyph.Send, onSend, enabled = listening)
        }
    }
}
