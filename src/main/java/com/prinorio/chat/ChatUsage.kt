/*
 * Pairs prompt and visible output token counts.
 */
package com.prinorio.chat

/**
 * Both are nullable without defaults.
 */
data class ChatUsage(
    val promptTokens: Int?,
    val visibleOutputTokens: Int?,
)
