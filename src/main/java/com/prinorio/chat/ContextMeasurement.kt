/*
 * Records an effective token count for a group and model through a given message, and converts it
 * to and from JSON; fromJson returns null for any missing or invalid field instead of filling in
 * defaults.
 */
package com.prinorio.chat

import org.json.JSONObject

data class ContextMeasurement(
    val groupId: Long,
    val model: String,
    val throughMessageId: String,
    val summaryBoundaryId: String?,
    val search: Boolean,
    val effectiveTokens: Int
) {
    fun toJson(): JSONObject = json(
        "group_id" to groupId,
        "model" to model,
        "through_message_id" to throughMessageId,
        "summary_boundary_id" to summaryBoundaryId,
        "search" to search,
        "effective_tokens" to effectiveTokens
    )

    companion object {
        fun fromJson(data: JSONObject?): ContextMeasurement? {
            if (data == null) return null
            val groupId = data.positiveLong("group_id") ?: return null
            val model = data.nonBlankText("model") ?: return null
            val through = data.nonBlankText("through_message_id") ?: return null
            // A missing or JSON-null boundary becomes null, but any other value that nonBlankText
            // refuses rejects the whole record.
            val boundary = if (data.isNull("summary_boundary_id")) null else data.nonBlankText("summary_boundary_id") ?: return null
            // Only a real JSON boolean counts here; a string such as "true" rejects the record.
            val search = data.opt("search") as? Boolean ?: return null
            val tokens = data.positiveInt("effective_tokens") ?: return null
            return ContextMeasurement(groupId, model, through, boundary, search, tokens)
        }
    }
}
