/*
 * Runs the scoped chat stream on the IO dispatcher and passes every argument through unchanged.
 * The caller suspends until the stream returns. Updates and the accepted flag are handled by
 * scopedChatStream on IO threads.
 */
package com.prinorio.chat

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AppViewModel.scopedChatOnIo(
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
    // withContext suspends until scopedChatStream finishes and rethrows any exception it raises,
    // including cancellation.
    withContext(Dispatchers.IO) {
        scopedChatStream(
            token,
            choice,
            messages,
            deep,
            search,
            completionTokenBudget,
            requireCompletionCheckpoints,
            allowProtocolRecoveries,
            accepted,
            onUpdate,
        )
    }
}
