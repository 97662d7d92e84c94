package com.prinorio.chat

import androidx.compose.runtime.State
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun findChatHistoryAsync(history: State<List<Conversation>>, needle: String): List<ChatSummary> {
    // Read the state on the caller's thread, then search on the default dispatcher.
    val snapshot = history.value
    // Searching the captured snapshot keeps later history updates out of a running search.
    return withContext(Dispatchers.Default) { findChatHistory(snapshot, needle) }
}

/**
 * Conversations whose title or message text contains the needle (ignoring case), in history order;
 * the preview is the first matching message, from a little before the match, on one line.
 */
internal fun findChatHistory(history: List<Conversation>, needle: String): List<ChatSummary> {
    val query = needle.trim().ifEmpty { return emptyList() }
    return history.mapNotNull { conversation ->
        val title = conversation.displayTitle
        val text = conversation.messages.firstOrNull { it.text.contains(query, ignoreCase = true) }?.text
        if (text == null && !title.contains(query, ignoreCase = true)) return@mapNotNull null
        val preview = text?.substring(maxOf(0, text.indexOf(query, ignoreCase = true) - 20))?.take(80)
        ChatSummary(conversation.id, title, conversation.timestamp, conversation.pinned, preview.orEmpty().replace('\n', ' '))
    }
}
