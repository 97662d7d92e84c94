/*
 * Builds the request context through prepareRequestContext. It passes a refresh callback and a
 * summarizer that wraps generateSummary with this request's models and shared compaction flag, and
 * the output limit comes from the summary model.
 */
package com.prinorio.chat

import kotlin.jvm.internal.Ref

internal suspend fun AppViewModel.buildRequestContext(
    history: Conversation,
    choice: Choice,
    contextWindow: Int?,
    search: Boolean,
    reservedOutput: Int,
    summaryWindow: Int?,
    summaryChoice: Choice,
    modelSwitch: Boolean,
    force: Boolean,
    id: String,
    request: AppViewModel.Generation,
    notifiedCompaction: Ref.BooleanRef,
): RequestContext {
    val limits = modelTokenLimits(summaryChoice.model)
    val outputLimit = limits?.maxOutput
    // The eighth argument is true only for an unforced model switch whose known window exceeds
    // reserved output: 8000 over 4000 gives true, while 4000 over 4000 gives false.
    return prepareRequestContext(
        history,
        choice,
        contextWindow,
        search,
        reservedOutput,
        summaryWindow,
        outputLimit,
        modelSwitch && !force && contextWindow != null && contextWindow > reservedOutput,
        force,
        { refreshGeneration(id, request) },
        { messages, limit -> generateSummary(notifiedCompaction, summaryChoice, choice, id, request, messages, limit) },
    )
}
