/*
 * Streams a chat with the summary model and joins each chunk's text into one summary string. Only
 * the first call that shares the notifiedCompaction flag refreshes the generation on the main
 * thread.
 */
package com.prinorio.chat

import java.io.IOException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AppViewModel.generateSummary(
    notifiedCompaction: Ref.BooleanRef,
    summaryChoice: Choice,
    choice: Choice,
    id: String,
    request: AppViewModel.Generation,
    messages: List<Message>,
    outputLimit: Int,
): String {
    if (!notifiedCompaction.element) {
        notifiedCompaction.element = true
        withContext(Dispatchers.Main) { refreshGeneration(id, request) }
    }
    val summary = StringBuilder()
    try {
        scopedChat(summaryChoice, messages, false, false, outputLimit, true) {
            summary.append(it.text)
        }
    } catch (failure: ApiFailure) {
        // When jingyiGroupForbidden is set and the summary model's group differs from the chat's,
        // a fallback retry starts on the main thread and this call fails with an IOException; any
        // other failure is rethrown unchanged.
        if (!failure.jingyiGroupForbidden || summaryChoice.group.id == choice.group.id) throw failure
        withContext(Dispatchers.Main) { retryWithGroupFallback(id, request, summaryChoice) }
        throw IOException(failure.message, failure)
    }
    return summary.toString()
}
