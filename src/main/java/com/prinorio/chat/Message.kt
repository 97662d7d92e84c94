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

/** A cited web page; blank fields are unknown. */
data class ChatSource(
    val title: String,
    val url: String,
    val siteName: String,
    val siteIcon: String,
    val snippet: String,
    val publishedAt: String,
)

enum class ChatSearchKind { SEARCH, OPEN }

/**
 * One server search call, keyed by (step, index); reasoningOffset anchors it in the reasoning text.
 */
data class ChatSearchActivity(
    val step: Int,
    val index: Int,
    val kind: ChatSearchKind,
    val queries: List<String>,
    val sources: List<ChatSource>,
    val completed: Boolean,
    val reasoningOffset: Int? = null,
)
