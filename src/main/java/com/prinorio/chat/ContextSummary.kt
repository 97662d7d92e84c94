/*
 * Holds summary text covering the messages through a given id and converts it to and from JSON;
 * fromJson returns null when either field fails nonBlankText.
 */
package com.prinorio.chat

import org.json.JSONObject

data class ContextSummary(val throughMessageId: String, val text: String) {
    fun toJson(): JSONObject = json(
        "through_message_id" to throughMessageId,
        "text" to text
    )

    companion object {
        fun fromJson(data: JSONObject?): ContextSummary? {
            if (data == null) return null
            val through = data.nonBlankText("through_message_id") ?: return null
            val text = data.nonBlankText("text") ?: return null
            return ContextSummary(through, text)
        }
    }
}
