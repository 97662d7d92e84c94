/*
 * Holds one chat conversation as an immutable value: its messages, title, pin flag, context
 * summary and measurement, and the saved versions of edited messages.
 */
package com.prinorio.chat

import java.util.UUID

data class Conversation(
    val id: String = UUID.randomUUID().toString(),
    val title: String = "新对话",
    val timestamp: Long = System.currentTimeMillis(),
    val pinned: Boolean = false,
    val messages: List<Message> = emptyList(),
    val titleOrigin: ConversationTitleOrigin? = null,
    val contextSummary: ContextSummary? = null,
    val contextMeasurement: ContextMeasurement? = null,
    val branches: List<MessageBranch> = emptyList(),
) {
    /**
     * An explicitly set origin or a non-default title is shown as is, and with no user message the
     * default title stays.
     */
    val displayTitle: String
        get() = if (title == "新对话" && titleOrigin == null) {
            // A still-default title falls back to one derived from the first user message.
            messages.firstOrNull { it.role == "user" }?.let(::titleFromFirstMessage) ?: title
        } else {
            title
        }
}
