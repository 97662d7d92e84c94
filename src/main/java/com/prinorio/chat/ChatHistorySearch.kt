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
