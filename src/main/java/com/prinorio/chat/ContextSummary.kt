package com.prinorio.chat

import org.json.JSONObject

internal data class ContextSummary(val throughMessageId: String, val text: String) {
    fun toJson(): JSONObject = json(
        "through_message_id" to throughMessageId,
        "text" to text
    )

    companion object {
        // If either field fails nonBlankText, the whole summary becomes null and no partial result
        // is returned.
        fun fromJson(data: JSONObject?): ContextSummary? {
            if (data == null) return null
            val through = nonBlankText(data, "through_message_id") ?: return null
            val text = nonBlankText(data, "text") ?: return null
            return ContextSummary(through, text)
        }
    }
}
