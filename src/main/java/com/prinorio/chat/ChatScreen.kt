/*
 * Builds the chat page around a ChatUiState and an action callback. It holds the page's own UI
 * state: drawer motion, draft text, the draft saved while editing, voice mode and the open
 * overlays. It passes all of it into ChatScreenBoxContent. Outgoing actions go through a wrapper
 * that, on BeginEdit, moves the edited prompt into the draft before forwarding. Back presses close
 * the topmost open layer in a fixed priority, and an attachment preview, when set, is drawn over
 * everything else.
 */
package com.prinorio.chat

import android.graphics.BitmapFactory
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.dp

internal val DrawerChatShape = RoundedCornerShape(20.dp)
internal val ChatBackground = Background
internal val DrawerChatTint = Color(0x0FFFFFFF)

/** The chat page: holds the screen's own states and lays them out through ChatScreenBoxContent. */
@Composable
internal fun ChatScreen(state: ChatUiState, onAction: (ChatAction) -> Unit) {
    val scope = rememberCoroutineScope()
    // savedOpen keeps the drawer on its side across recreation.
    val drawer = rememberSaveable(
        saver = Saver<HistoryDrawerMotion, Boolean>({ it.savedOpen }, { HistoryDrawerMotion(it, scope) }),
    ) { HistoryDrawerMotion(false, scope) }
    val focus = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    val draft = rememberSaveable { mutableStateOf("") }
    // The draft typed before an edit began comes back when the edit ends.
    val draftBeforeEdit = rememberSaveable { mutableStateOf("") }
    val voiceMode = rememberSaveable { mutableStateOf(false) }
    // These overlay states use plain remember, so they close after recreation, while draft, the
    // pre-edit draft and voice mode survive.
    val attachmentsOpen = remember { mutableStateOf(false) }
    val historySearchOpen = remember { mutableStateOf(false) }
    val historyMenu = remember { mutableStateOf<HistoryMenuTarget?>(null) }
    val attachment = remember { mutableStateOf<Attachment?>(null) }
    val chatRoot = remember { mutableStateOf<LayoutCoordinates?>(null) }
    val cancelVoiceOnRelease = remember { mutableStateOf(false) }
    // Null when editingId matches no message, which also covers a message removed mid-edit.
    val editing = state.messages.firstOrNull { it.id == state.editingId }
    val voiceVisibility = animateFloatAsState(if (state.listening) 1f else 0f, label = "voice")
    // Stays true until the exit animation reaches 0, so the voice panel is still drawn while it
    // fades out.
    val voicePanelVisible = remember { derivedStateOf { voiceVisibility.value > 0f } }
    val trayProgress = animateFloatAsState(if (attachmentsOpen.value) 1f else 0f, label = "tray")
    val searchProgress = animateFloatAsState(if (historySearchOpen.value) 1f else 0f, label = "search")
    // True through the whole closing animation, not only while the search is logically open.
    val searchVisible = historySearchOpen.value || searchProgress.value > 0f
    val drawerVisible = remember { derivedStateOf { drawer.visible } }
    // rememberUpdatedState gives the state object the latest lambda at each recomposition, so it
    // always reads the current messages and draft.
    val outgoingState = rememberUpdatedState<(ChatAction) -> Unit> { action ->
        if (action is ChatAction.BeginEdit) {
            // The edited prompt is put in the draft to be changed and sent again.
            draftBeforeEdit.value = draft.value
            draft.value = state.messages.firstOrNull { it.id == action.id }?.text.orEmpty()
            voiceMode.value = false
        }
        onAction(action)
    }
    // Restores the draft typed before the edit and empties the saved copy, so a later edit starts
    // from a clean save.
    fun endEdit() {
        draft.value = draftBeforeEdit.value
        draftBeforeEdit.value = ""
    }
    val cancelEdit = {
        endEdit()
        onAction(ChatAction.CancelEdit)
    }
    // Uses the editing message of this composition: while editing the text is sent as an Edit of
    // that id, otherwise the draft is cleared and sent as new.
    val sendDraft = { text: String ->
        focus.clearFocus()
        keyboard?.hide()
        attachmentsOpen.value = false
        if (editing != null) {
            endEdit()
            onAction(ChatAction.Edit(editing.id, text))
        } else {
            draft.value = ""
            onAction(ChatAction.Send(text))
        }
    }
    val closeHistorySearch = {
        focus.clearFocus()
        keyboard?.hide()
        historySearchOpen.value = false
    }
    // Back closes the topmost layer first; with none open it goes on to the activity.
    BackHandler(
        historyMenu.value != null || attachment.value != null || historySearchOpen.value ||
            drawerVisible.value || attachmentsOpen.value || editing != null,
    ) {
        // Priority: history menu, attachment preview, history search, drawer, attachment tray,
        // then the edit in progress.
        when {
            historyMenu.value != null -> historyMenu.value = null
            attachment.value != null -> attachment.value = null
            historySearchOpen.value -> closeHistorySearch()
            drawerVisible.value -> drawer.animateTo(false)
            attachmentsOpen.value -> attachmentsOpen.value = false
            else -> cancelEdit()
        }
    }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        ChatScreenBoxContent(
            drawer,
            searchVisible,
            editing,
            state,
            voiceVisibility,
            outgoingState,
            focus,
            keyboard,
            historySearchOpen,
            onAction,
            historyMenu,
            attachment,
            voicePanelVisible,
            attachmentsOpen,
            chatRoot,
            draft,
            drawerVisible,
            voiceMode,
            trayProgress,
            maxHeight < 560.dp,
            cancelVoiceOnRelease,
            searchProgress,
            cancelEdit,
            {
                // Starting to hold resets the cancel flag and drops focus and keyboard before the
                // hold action goes out.
                cancelVoiceOnRelease.value = false
                focus.clearFocus()
                keyboard?.hide()
                onAction(ChatAction.HoldToTalk)
            },
            { cancel ->
                cancelVoiceOnRelease.value = false
                // On release the flag passed in chooses between a cancelled and a completed hold.
                onAction(if (cancel) ChatAction.HoldToTalkCancelled else ChatAction.HoldToTalkReleased)
            },
            sendDraft,
            closeHistorySearch,
        )
        // Drawn after the content in the same box, so the preview covers it; closing clears the
        // attachment.
        attachment.value?.let { AttachmentPreview(it) { attachment.value = null } }
    }
}

@Composable
private fun AttachmentPreview(attachment: Attachment, onClose: () -> Unit) {
    // Decoded once per path; non-images or files that fail to decode give null, and only the name
    // is shown.
    val image = remember(attachment.path) {
        if (attachment.isImage) BitmapFactory.decodeFile(attachment.path)?.asImageBitmap() else null
    }
    // The whole dimmed surface is one click target, so a tap anywhere closes the preview.
    Column(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.92f))
            .clickable(onClickLabel = "关闭预览", onClick = onClose)
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // A weight without fill lets a tall image shrink to leave room for the name below it.
        image?.let { Image(it, attachment.name, Modifier.fillMaxWidth().weight(1f, fill = false)) }
        Text(attachment.name, Modifier.padding(top = 12.dp), color = Color.White)
    }
}
