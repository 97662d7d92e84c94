/*
 * Immutable conversation list entry; preview and generating are optional.
 */
package com.prinorio.chat

data class ChatSummary(
    val id: String,
    val title: String,
    val timestamp: Long,
    val pinned: Boolean,
    val preview: String = "",
    val generating: Boolean = false
)
