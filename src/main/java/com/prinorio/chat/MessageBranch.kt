/*
 * Stores the versions of an edited message as a JSON array and reads them back. Each version has a
 * message id and may carry a saved history: its messages plus an optional context summary and
 * measurement. When reading, bad entries are dropped one by one instead of failing the whole
 * branch.
 */
package com.prinorio.chat

import org.json.JSONArray

data class MessageBranch(val versions: List<BranchVersion>) {
    fun toJson() = versions.map { json("message_id" to it.messageId, "history" to it.history?.toJson()) }.let {
        JSONArray(it)
    }

    companion object {
        fun fromJson(data: JSONArray): MessageBranch? {
            val versions = data.objects().mapNotNull { item ->
                val id = item.string("message_id").ifBlank { return@mapNotNull null }
                // org.json treats a missing key like a JSON null here, so either way the version
                // is kept without a saved history.
                if (item.isNull("history")) return@mapNotNull BranchVersion(id, null)
                val history = item.optJSONObject("history") ?: return@mapNotNull null
                // A parse error drops only this version.
                val messages = runCatching {
                    messagesFromHistory(history.optJSONArray("messages"))
                }.getOrNull() ?: return@mapNotNull null
                // A stored history must start with the message this version belongs to.
                if (messages.firstOrNull()?.id != id) return@mapNotNull null
                BranchVersion(
                    id,
                    BranchHistory(
                        messages,
                        ContextSummary.fromJson(history.optJSONObject("context_summary")),
                        ContextMeasurement.fromJson(history.optJSONObject("context_measurement")),
                    ),
                )
            }.distinctBy { it.messageId }
            // The first entry wins for a duplicate id. Fewer than two versions give null; for
            // example, two entries where one has a blank id.
            return versions.takeIf { it.size > 1 }?.let(::MessageBranch)
        }
    }
}

/** One version of an edited message; history holds its saved messages while it is not shown. */
data class BranchVersion(val messageId: String, val history: BranchHistory? = null)

data class BranchHistory(
    val messages: List<Message>,
    val contextSummary: ContextSummary?,
    val contextMeasurement: ContextMeasurement?,
) {
    fun toJson() = json(
        "messages" to JSONArray(messages.map { it.toHistoryJson() }),
        "context_summary" to contextSummary?.toJson(),
        "context_measurement" to contextMeasurement?.toJson(),
    )
}
