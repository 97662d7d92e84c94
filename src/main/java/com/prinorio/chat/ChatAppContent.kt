/*
 * Builds the chat screen's state from the current AppUi and turns each ChatAction sent back by
 * ChatScreen into calls on the view model, the voice engine, the page state and the
 * activity-result launchers. invoke first derives the conversation summaries and a ChatUiState. It
 * then remembers a single action handler keyed on its collaborators and passes both to ChatScreen.
 * Voice state is shared through holdingVoice and voicePress, and many actions that switch
 * conversation, page or edit mode first pass both to endVoice. The pending target states go to the
 * picker helpers together with their launchers.
 */
package com.prinorio.chat

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.lifecycle.Lifecycle

/**
 * Keeps no state of its own: every MutableState comes from the caller, so writes made here, such
 * as the page or the voice flags, are seen by anything else that reads those same states.
 */
internal class ChatAppContent(
    private val ui: AppUi,
    private val user: User,
    private val voiceAvailable: Boolean,
    private val readVoiceMeter: () -> VoiceMeter,
    private val voice: VoiceEngine,
    private val model: AppViewModel,
    private val pageState: MutableState<Page>,
    private val modelOpenedFromChat: MutableState<Boolean>,
    private val context: Context,
    private val requestMic: ManagedActivityResultLauncher<String, Boolean>,
    private val lifecycle: Lifecycle,
    private val pendingPhotoTarget: MutableState<Long?>,
    private val photos: ManagedActivityResultLauncher<Int, List<Uri>>,
    private val pendingCameraTarget: MutableState<Long?>,
    private val pendingCamera: MutableState<String?>,
    private val camera: ManagedActivityResultLauncher<Uri, Boolean>,
    private val pendingFileTarget: MutableState<Long?>,
    private val files: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val holdingVoice: MutableState<Boolean>,
    private val voicePress: MutableState<VoicePress?>,
) {

    @Composable
    operator fun invoke() {
        // Recomputed only when the conversation list or the set of generating ids changes; with
        // generatingIds {7}, only the summary for conversation 7 has generating = true.
        val summaries = remember(ui.conversations, ui.generatingIds) {
            ui.conversations.map {
                ChatSummary(it.id, it.displayTitle, it.timestamp, it.pinned, generating = it.id in ui.generatingIds)
            }
        }
        // Wrapping the list in a State lets the remembered search lambda below read the newest
        // value without being rebuilt.
        val persistedConversations = rememberUpdatedState(ui.conversations)
        // Searches the latest conversations, not the ones seen when this was first remembered.
        val loadConversationHistory = remember<suspend (String) -> List<ChatSummary>> {
            { needle -> findChatHistoryAsync(persistedConversations, needle) }
        }
        val active = ui.activeConversation
        // A blank name falls back to the part of the email before '@'; an email with no '@' is
        // used whole, because substringBefore returns the full string when the delimiter is
        // missing.
        val profileName = user.name.ifBlank { user.email.substringBefore('@') }
        // messages is empty when there is no active conversation, modelPending is true only while
        // a model choice exists, and listening mirrors holdingVoice; versions is remembered per
        // active conversation and yields null when there is none.
        val state = ChatUiState(
            summaries = summaries,
            activeId = ui.activeId,
            messages = active?.messages.orEmpty(),
            userName = profileName,
            fontSize = ui.fontSize,
            muted = ui.muted,
            generating = ui.generating,
            deep = ui.deep,
            search = ui.search,
            attachments = ui.composerAttachments,
            voiceAvailable = voiceAvailable,
            modelPending = ui.choice != null,
            listening = holdingVoice.value,
            importing = ui.importingAttachments,
            editingId = ui.editingId,
            versions = remember(active) { { id: String -> active?.versionOf(id) } },
            loadHistory = loadConversationHistory,
            readVoiceMeter = readVoiceMeter,
        )
        // The handler is rebuilt only when one of these keys changes, ui included, so checks like
        // ui.choice use the snapshot from the last rebuild; holdingVoice and voicePress are not
        // keys and are read through .value when an action arrives.
        val actions = remember<(ChatAction) -> Unit>(
            voice,
            model,
            pageState,
            modelOpenedFromChat,
            context,
            requestMic,
            lifecycle,
            pendingPhotoTarget,
            photos,
            pendingCameraTarget,
            pendingCamera,
            camera,
            pendingFileTarget,
            files,
            ui,
        ) {
            { action: ChatAction ->
                when (action) {
                    ChatAction.New -> {
                        // Voice state is ended through endVoice before a new conversation is
                        // created.
                        endVoice(voice, voicePress, holdingVoice)
                        model.newConversation()
                    }
                    ChatAction.Settings -> {
                        endVoice(voice, voicePress, holdingVoice)
                        pageState.value = Page.SETTINGS
                    }
                    ChatAction.ToggleMute -> {
                        model.toggleMute()
                        // Reads model.ui rather than the captured ui, so the check uses the
                        // model's state after the toggle; speech is stopped only when muting,
                        // never when unmuting.
                        if (model.ui.muted) voice.stopSpeaking()
                    }
                    ChatAction.ToggleReasoning -> model.toggleDeep()
                    ChatAction.ToggleSearch -> model.toggleSearch()
                    ChatAction.HoldToTalk -> {
                        // Receives the permission launcher, the lifecycle and the navigation
                        // states as well as both voice states.
                        startVoicePress(
                            model,
                            voice,
                            context,
                            requestMic,
                            voicePress,
                            modelOpenedFromChat,
                            pageState,
                            holdingVoice,
                            lifecycle,
                        )
                    }
                    ChatAction.HoldToTalkReleased -> {
                        // Release only stops listening and leaves voicePress set, unlike cancel,
                        // which goes through endVoice; the holdingVoice guard turns a repeated
                        // release into a no-op.
                        if (holdingVoice.value) {
                            holdingVoice.value = false
                            voice.stopListening()
                        }
                    }
                    ChatAction.HoldToTalkCancelled -> {
                        if (holdingVoice.value) {
                            endVoice(voice, voicePress, holdingVoice)
                        }
                    }
                    ChatAction.AddAttachment -> Unit
                    ChatAction.PickImage -> {
                        choosePhotos(model, photos, pendingPhotoTarget)
                    }
                    // Unlike the two pickers, the camera path also needs context and the
                    // pendingCamera string state.
                    ChatAction.TakePhoto -> takePhoto(context, model, camera, pendingCameraTarget, pendingCamera)
                    ChatAction.PickFile -> {
                        chooseFile(model, files, pendingFileTarget)
                    }
                    ChatAction.Stop -> {
                        model.stop()
                    }
                    is ChatAction.Regenerate -> {
                        // With no model choice, the user is sent to model selection instead of
                        // regenerating. Replies are read aloud as automatic ones (manual = false).
                        if (ui.choice == null) {
                            selectModelForChat(model, modelOpenedFromChat, pageState)
                        } else {
                            model.regenerate(action.id) {
                                readAloud(model, lifecycle, voice, it, manual = false)
                            }
                        }
                    }
                    is ChatAction.MoveVersion -> {
                        // Speech is stopped before the shown version changes.
                        voice.stopSpeaking()
                        model.moveVersion(action.id, action.offset)
                    }
                    is ChatAction.BeginEdit -> {
                        endVoice(voice, voicePress, holdingVoice)
                        model.beginEdit(action.id)
                    }
                    ChatAction.CancelEdit -> model.cancelEdit()
                    is ChatAction.Edit -> {
                        // Same gate as Regenerate: without a model choice the edit is not sent,
                        // and the user is taken to model selection.
                        if (ui.choice == null) {
                            selectModelForChat(model, modelOpenedFromChat, pageState)
                        } else {
                            model.edit(action.id, action.text) {
                                readAloud(model, lifecycle, voice, it, manual = false)
                            }
                        }
                    }
                    is ChatAction.Select -> {
                        endVoice(voice, voicePress, holdingVoice)
                        model.openConversation(action.id)
                    }
                    is ChatAction.Pin -> model.pin(action.id)
                    is ChatAction.PinMany -> model.pinMany(action.ids, action.pinned)
                    is ChatAction.Rename -> model.rename(action.id, action.title)
                    is ChatAction.Delete -> model.delete(action.id)
                    is ChatAction.DeleteMany -> model.deleteMany(action.ids)
                    is ChatAction.Send -> {
                        // endVoice runs only while a press is in progress, so a plain typed send
                        // leaves voice state untouched.
                        if (voicePress.value != null) {
                            endVoice(voice, voicePress, holdingVoice)
                        }
                        sendPrompt(model, modelOpenedFromChat, pageState, lifecycle, voice, action.text)
                    }
                    is ChatAction.RemoveAttachment -> model.removeAttachment(action.path)
                    is ChatAction.Read -> if (voice.speaking.value) voice.stopSpeaking()
                        else readAloud(model, lifecycle, voice, action.text, manual = true)
                    is ChatAction.OpenSource -> openSource(context, model, action.url)
                }
            }
        }
        // ChatScreen gets a new state on every recomposition but keeps the same actions instance
        // until a key changes.
        ChatScreen(state, actions)
    }
}
