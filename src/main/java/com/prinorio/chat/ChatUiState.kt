/*
 * Immutable snapshot of the chat screen, pairing plain values with function fields that fetch
 * message versions, chat history and voice levels on demand.
 */
package com.prinorio.chat

/**
 * Function defaults give null for every id, an empty history and a new VoiceMeter, so a state
 * built without them still answers each call.
 */
data class ChatUiState(
    val summaries: List<ChatSummary>,
    val activeId: String?,
    val messages: List<Message>,
    val userName: String,
    val fontSize: Int,
    val muted: Boolean,
    val generating: Boolean,
    val deep: Boolean,
    val search: Boolean,
    val attachments: List<Attachment>,
    val voiceAvailable: Boolean,
    val modelPending: Boolean = true,
    val listening: Boolean = false,
    val importing: Boolean = false,
    val editingId: String? = null,
    val versions: (String) -> MessageVersion? = { null },
    val loadHistory: suspend (String) -> List<ChatSummary> = { emptyList() },
    val readVoiceMeter: () -> VoiceMeter = { VoiceMeter() },
)
