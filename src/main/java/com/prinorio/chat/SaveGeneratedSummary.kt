/*
 * Stores a generated context summary by passing its arguments straight to saveCompaction.
 */
package com.prinorio.chat

internal suspend fun AppViewModel.saveGeneratedSummary(
    id: String,
    request: AppViewModel.Generation,
    summary: ContextSummary
) {
    saveCompaction(id, request, summary)
}
