package com.prinorio.chat

import java.util.UUID

/**
 * Each message built without an explicit id gets a fresh random UUID string.
 */
data class Message(
    val id: String = UUID.randomUUID().toString(),
    val role: String,
    val text: String,
    val reasoning: String = "",
    val attachments: List<Attachment> = emptyList(),
    val sources: List<ChatSource> = emptyList(),
    val reasoningMillis: Long? = null,
    val deepSeekTools: DeepSeekToolHistory? = null,
    val answeredBy: Choice? = null,
    val searchActivity: List<ChatSearchActivity> = emptyList(),
)
