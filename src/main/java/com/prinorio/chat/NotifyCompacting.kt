/*
 * Shows a compaction notice only while request is still the generation for id and that
 * conversation is the active one.
 */
package com.prinorio.chat

internal suspend fun AppViewModel.notifyCompacting(id: String, request: AppViewModel.Generation) {
    if (generations[id] === request && ui.activeId == id) {
        notify("正在压缩较早的对话内容…")
    }
}
