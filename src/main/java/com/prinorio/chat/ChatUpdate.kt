/*
 * Bundles reply text, reasoning, sources, tool history, usage and search activity.
 */
package com.prinorio.chat

/**
 * Every field defaults to empty or null.
 */
data class ChatUpdate(
    val text: String = "",
    val reasoning: String = "",
    val sources: List<ChatSource> = emptyList(),
    val deepSeekTools: DeepSeekToolHistory? = null,
    val usage: ChatUsage? = null,
    val searchActivity: List<ChatSearchActivity> = emptyList(),
)
