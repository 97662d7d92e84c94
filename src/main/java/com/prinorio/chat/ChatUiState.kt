package com.prinorio.chat

/**
 * Lambda fields compare by reference in equals, so a new lambda makes otherwise equal states
 * differ. Defaults give null, an empty list or a new VoiceMeter.
 */
data class ChatUiState(
    val sessions: List<ChatSummary>,
    val activeId: String?,
    val messages: List<Message>,
    val displayName: String,
    val textSize: Int,
    val muted: Boolean,
    val busy: Boolean,
    val deepThinking: Boolean,
    val searchEnabled: Boolean,
    val attachments: List<Attachment>,
    val voiceAvailable: Boolean,
    val modelSelected: Boolean = true,
    val dictating: Boolean = false,
    val importingAttachments: Boolean = false,
    val editingId: String? = null,
    val versionOf: (String) -> MessageVersion? = { null },
    val findHistory: suspend (String) -> List<ChatSummary> = { emptyList() },
    val voiceMeter: () -> VoiceMeter = { VoiceMeter() },
)
