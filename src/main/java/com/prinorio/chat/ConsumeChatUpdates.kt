/*
 * Drains a channel of streamed chat updates into the in-progress answer held in a shared
 * reference, folding whatever queued during a throttle wait into one copy of the message. A batch
 * is applied only while this request is still the generation registered for the id. It is then
 * pushed through applyAnswer, checkpointed through saveHistory, and its new text is handed to
 * onText when ui.activeId matches. The loop ends once the channel is closed and empty.
 */
package com.prinorio.chat

import android.os.SystemClock
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel
import kotlin.jvm.internal.Ref

internal suspend fun AppViewModel.consumeChatUpdates(
    updates: Channel<ChatUpdate>,
    answer: Ref.ObjectRef<Message>,
    id: String,
    request: AppViewModel.Generation,
    lastCheckpoint: Ref.LongRef,
    onText: (String) -> Unit,
    usage: Ref.ObjectRef<ChatUsage?>,
    prepared: Ref.ObjectRef<RequestContext?>,
    conversation: Conversation,
) {
    // Zero lets the first batch apply at once; after that it sits STREAM_UPDATE_INTERVAL_MILLIS
    // past the last applied batch.
    var nextUpdateAt = 0L
    for (first in updates) {
        // Throttle UI refreshes; updates queued meanwhile are folded into one batch below.
        val waitMs = nextUpdateAt - SystemClock.elapsedRealtime()
        if (waitMs > 0) delay(waitMs)
        val text = StringBuilder()
        val reasoning = StringBuilder()
        val sources = mutableListOf<ChatSource>()
        val searchEvents = mutableListOf<ChatSearchActivity>()
        // Start from the answer's current values so updates that carry none keep them.
        var toolHistory: DeepSeekToolHistory? = answer.element.deepSeekTools
        var reasoningMillis = answer.element.reasoningMillis
        fun appendUpdate(update: ChatUpdate) {
            text.append(update.text)
            reasoning.append(update.reasoning)
            sources.addAll(update.sources)
            if (update.searchActivity.isNotEmpty()) {
                // Marks where in the full reasoning the search happened: 40 stored chars plus 12
                // buffered gives 52.
                val offset = answer.element.reasoning.length + reasoning.length
                searchEvents.addAll(update.searchActivity.map { it.copy(reasoningOffset = offset) })
            }
            update.deepSeekTools?.let { toolHistory = it }
            update.usage?.let { usage.element = it }
            // Stamped once, at the first non-blank text after any reasoning or search, measured
            // from request.startedAt.
            if (reasoningMillis == null && update.text.isNotBlank() && (reasoning.isNotBlank() || answer.element.reasoning.isNotBlank() || searchEvents.isNotEmpty() || answer.element.searchActivity.isNotEmpty())) {
                reasoningMillis = SystemClock.elapsedRealtime() - request.startedAt
            }
        }
        appendUpdate(first)
        while (true) {
            // Takes only what is already queued, without suspending.
            appendUpdate(updates.tryReceive().getOrNull() ?: break)
        }
        val mergedSources = mergeChatSources(answer.element.sources, sources)
        val mergedSearch = mergeSearchActivity(answer.element.searchActivity, searchEvents)
        // Skips the batch if another generation replaced this request or nothing changed.
        if (generations[id] === request && (text.isNotEmpty() || reasoning.isNotEmpty() || mergedSources != answer.element.sources || mergedSearch != answer.element.searchActivity || toolHistory != answer.element.deepSeekTools)) {
            val delta = text.toString()
            answer.element = answer.element.copy(
                text = if (delta.isEmpty()) answer.element.text else answer.element.text + delta,
                reasoning = if (reasoning.isEmpty()) answer.element.reasoning else answer.element.reasoning + reasoning.toString(),
                sources = mergedSources,
                reasoningMillis = reasoningMillis,
                deepSeekTools = toolHistory,
                searchActivity = mergedSearch,
            )
            applyAnswer(id, answer, prepared, conversation)
            val now = SystemClock.elapsedRealtime()
            nextUpdateAt = now + STREAM_UPDATE_INTERVAL_MILLIS
            val pendingRewrite = request.rewrite
            // A pending rewrite is saved and cleared once text appears; otherwise saving happens
            // at most every 2 seconds.
            if (pendingRewrite != null && answer.element.text.isNotBlank()) {
                request.rewrite = null
                saveHistory()
                lastCheckpoint.element = now
            } else if (pendingRewrite == null && now - lastCheckpoint.element >= 2_000L) {
                saveHistory()
                lastCheckpoint.element = now
            }
            if (ui.activeId == id && delta.isNotEmpty()) onText(delta)
        }
    }
}
