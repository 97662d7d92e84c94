/*
 * Sends a chat request to the API and passes each streamed update to onUpdate. Any update first
 * sets accepted, so it stays true once the first one arrives.
 */
package com.prinorio.chat

import java.util.concurrent.atomic.AtomicBoolean

internal suspend fun AppViewModel.scopedChatStream(
    token: String,
    choice: Choice,
    messages: List<Message>,
    deep: Boolean,
    search: Boolean,
    completionTokenBudget: Int?,
    requireCompletionCheckpoints: Boolean,
    allowProtocolRecoveries: Boolean,
    accepted: AtomicBoolean,
    onUpdate: (ChatUpdate) -> Unit,
) {
    // Returns when api.chat returns; streamed updates arrive through the trailing lambda.
    api.chat(
        token,
        choice,
        messages,
        deep,
        search,
        completionTokenBudget,
        requireCompletionCheckpoints,
        allowProtocolRecoveries,
    ) { update ->
        accepted.set(true)
        // accepted is set before this call, so it reads true even if onUpdate throws.
        onUpdate(update)
    }
}
