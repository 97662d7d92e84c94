/*
 * Refreshes the summary choice's denied group, but only while request is still the generation held
 * for id.
 */
package com.prinorio.chat

internal suspend fun AppViewModel.refreshDeniedFor(
    id: String,
    request: AppViewModel.Generation,
    summaryChoice: Choice
) {
    if (generations[id] === request) refreshDeniedGroup(summaryChoice.group.id)
}
