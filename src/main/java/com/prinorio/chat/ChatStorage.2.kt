package com.prinorio.chat

import org.json.JSONArray
import org.json.JSONObject

const val CHAT_ATTACHMENT_LIMIT = 5

private const val DEFAULT_CONVERSATION_TITLE = "新对话"

fun mergeChatSources(existing: List<ChatSource>, incoming: List<ChatSource>): List<ChatSource> {
    if (incoming.isEmpty()) return existing
    // Keyed by URL, so duplicate URLs in the existing list collapse to one entry, the later one
    // winning.
    val byUrl = existing.associateByTo(linkedMapOf()) { it.url }
    incoming.forEach { source ->
        val previous = byUrl[source.url]
        // Fields already set on the stored source win, and incoming values only fill blanks.
        // Re-putting an existing URL keeps its position, so known sources stay in order and new
        // URLs are appended, e.g. existing [a] plus incoming [b, a] gives [a, b].
        byUrl[source.url] = previous?.copy(
            // A title that only repeats the URL is treated as missing.
            title = if (previous.title.isNotBlank() && previous.title != previous.url) {
                previous.title
            } else {
                source.title.ifBlank { previous.title }
            },
            siteName = previous.siteName.ifBlank { source.siteName },
            siteIcon = previous.siteIcon.ifBlank { source.siteIcon },
            snippet = previous.snippet.ifBlank { source.snippet },
            publishedAt = previous.publishedAt.ifBlank { source.publishedAt },
        ) ?: source
    }
    return byUrl.values.toList()
}

fun mergeSearchActivity(
    existing: List<ChatSearchActivity>,
    incoming: List<ChatSearchActivity>,
): List<ChatSearchActivity> {
    if (incoming.isEmpty()) return existing
    // One entry per (step, index) call, so repeated updates for the same call merge instead of
    // piling up.
    val byCall = existing.associateByTo(linkedMapOf()) { it.step to it.index }
    incoming.forEach { activity ->
        val key = activity.step to activity.index
        val previous = byCall[key]
        // Queries keep first-seen order without repeats, completed stays true once set, and the
        // first non-null reasoning offset is kept.
        byCall[key] = previous?.copy(
            queries = (previous.queries + activity.queries).distinct(),
            sources = mergeChatSources(previous.sources, activity.sources),
            completed = previous.completed || activity.completed,
            reasoningOffset = previous.reasoningOffset ?: activity.reasoningOffset,
        ) ?: activity
    }
    return byCall.values.toList()
}

/**
 * A present non-String value counts as absent.
 */
private fun JSONObject.nonBlankText(key: String): String? =
    (opt(key) as? String)?.takeIf { it.isNotBlank() }

private fun JSONObject.positiveLong(key: String): Long? {
    // Parsing the toString() form accepts both 12 and "12". A value such as 1.5, zero or a
    // negative number gives null.
    val number = opt(key)?.toString()?.toLongOrNull() ?: return null
    return number.takeIf { it > 0L }
}

private fun JSONObject.positiveInt(key: String): Int? {
    val number = positiveLong(key) ?: return null
    // Values above Int.MAX_VALUE become null instead of being truncated, so 3000000000 is dropped.
    return number.takeIf { it <= Int.MAX_VALUE }?.toInt()
}

fun Choice.toStorageJson(): JSONObject = json(
    "id" to group.id,
    "name" to group.name,
    "description" to group.description,
    "platform" to group.platform,
    "model" to model,
    "context_window" to contextWindow,
)

fun choiceFromStorage(data: JSONObject?): Choice? {
    val target = data ?: return null
    val id = target.positiveLong("id") ?: return null
    // The name may be blank but must be a String. The model must be non-blank, or no choice is
    // restored.
    val name = target.opt("name") as? String ?: return null
    val model = target.nonBlankText("model") ?: return null
    return Choice(
        Group(
            id = id,
            name = name,
            description = target.opt("description") as? String ?: "",
            platform = target.opt("platform") as? String ?: "",
        ),
        model,
        contextWindow = target.positiveInt("context_window"),
    )
}

fun Message.toHistoryJson(): JSONObject = json(
    "id" to id,
    "role" to role,
    "text" to text,
    "reasoning" to reasoning,
    "reasoning_ms" to reasoningMillis,
    "deepseek_tools" to deepSeekTools?.toJson(),
    "answered_by" to answeredBy?.toStorageJson(),
    "attachments" to JSONArray(attachments.map {
        json("name" to it.name, "mime" to it.mime, "path" to it.path)
    }),
    "sources" to JSONArray(sources.map { it.toHistoryJson() }),
).also { result ->
    if (searchActivity.isNotEmpty()) {
        // The key is written only when there is activity to store.
        result.put("search_activity", JSONArray(searchActivity.map { it.toHistoryJson() }))
    }
}

private fun ChatSource.toHistoryJson(): JSONObject = json(
    "title" to title,
    "url" to url,
    "site_name" to siteName,
    "site_icon" to siteIcon,
    "snippet" to snippet,
    "published_at" to publishedAt,
)

private fun sourcesFromHistory(data: JSONArray?): List<ChatSource> = objects(data).map {
    ChatSource(
        title = it.string("title"),
        url = it.string("url"),
        siteName = it.string("site_name"),
        siteIcon = it.string("site_icon"),
        snippet = it.string("snippet"),
        publishedAt = it.string("published_at"),
    )
}

private fun ChatSearchActivity.toHistoryJson(): JSONObject = json(
    "step" to step,
    "index" to index,
    "kind" to kind.name,
    "completed" to completed,
    "queries" to JSONArray(queries),
    "sources" to JSONArray(sources.map { it.toHistoryJson() }),
    "reasoning_offset" to reasoningOffset,
)

private fun searchActivityFromHistory(data: JSONArray?): List<ChatSearchActivity> = objects(data).mapNotNull { activity ->
    val kind = ChatSearchKind.entries.firstOrNull { it.name == activity.string("kind") }
        ?: return@mapNotNull null
    val step = activity.optInt("step", -1).takeIf { it >= 0 } ?: return@mapNotNull null
    val callIndex = activity.optInt("index", -1).takeIf { it >= 0 } ?: return@mapNotNull null
    ChatSearchActivity(
        step = step,
        index = callIndex,
        kind = kind,
        queries = activity.optJSONArray("queries")?.let { array ->
            List(array.length()) { array.optString(it) }
        }.orEmpty().filter { it.isNotBlank() },
        sources = sourcesFromHistory(activity.optJSONArray("sources")),
        completed = activity.optBoolean("completed"),
        reasoningOffset = activity.optInt("reasoning_offset", -1).takeIf { it >= 0 },
    )
}

fun messagesFromHistory(data: JSONArray?): List<Message> = objects(data).map {
    Message(
        id = it.getString("id"),
        role = it.getString("role"),
        text = it.string("text"),
        reasoning = it.string("reasoning"),
        attachments = objects(it.optJSONArray("attachments")).map { a ->
            Attachment(a.getString("name"), a.getString("mime"), a.getString("path"))
        },
        sources = sourcesFromHistory(it.optJSONArray("sources")),
        reasoningMillis = it.optLong("reasoning_ms", -1).takeIf { value -> value >= 0 },
        deepSeekTools = it.optJSONObject("deepseek_tools")?.let { history ->
            DeepSeekToolHistory.fromJson(history)
        },
        answeredBy = choiceFromStorage(it.optJSONObject("answered_by")),
        searchActivity = searchActivityFromHistory(it.optJSONArray("search_activity")),
    )
}

fun Conversation.toHistoryJson(): JSONObject = json(
    "id" to id,
    "title" to title,
    "title_origin" to titleOrigin?.storedValue,
    "time" to timestamp,
    "context_summary" to contextSummary?.toJson(),
    "context_measurement" to contextMeasurement?.toJson(),
    "pinned" to pinned,
    "messages" to JSONArray(messages.map { it.toHistoryJson() }),
).also { result ->
    if (branches.isNotEmpty()) result.put("branches", JSONArray(branches.map { it.toJson() }))
}

fun conversationFromHistory(data: JSONObject): Conversation {
    val originName = data.string("title_origin")
    // Non-array branch entries are skipped, and a missing key gives no branches.
    val branches = data.optJSONArray("branches")?.let { array ->
        List(array.length()) { index ->
            array.optJSONArray(index)?.let(MessageBranch::fromJson)
        }.filterNotNull()
    }.orEmpty()
    return Conversation(
        id = data.getString("id"),
        title = data.getString("title"),
        timestamp = data.getLong("time"),
        pinned = data.optBoolean("pinned"),
        messages = messagesFromHistory(data.optJSONArray("messages")),
        titleOrigin = ConversationTitleOrigin.entries.firstOrNull { it.storedValue == originName },
        contextSummary = ContextSummary.fromJson(data.optJSONObject("context_summary")),
        contextMeasurement = ContextMeasurement.fromJson(data.optJSONObject("context_measurement")),
        branches = branches,
    )
}

fun titleFromFirstMessage(message: Message): String =
    message.text.trim().lineSequence().firstOrNull().orEmpty().take(32).ifBlank {
        message.attachments.firstOrNull()?.name ?: DEFAULT_CONVERSATION_TITLE
    }
