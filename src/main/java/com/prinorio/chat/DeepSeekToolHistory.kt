/*
 * Holds one saved record of tool calls for a group and model, and converts it to and from JSON.
 */
package com.prinorio.chat

import org.json.JSONObject

data class DeepSeekToolHistory(
    val groupId: Long,
    val model: String,
    val calls: String,
    val finalReasoning: String,
) {
    fun toJson(): JSONObject = json(
        "group_id" to groupId,
        "model" to model,
        "calls" to calls,
        "final_reasoning" to finalReasoning,
    )

    companion object {
        fun fromJson(data: JSONObject): DeepSeekToolHistory? {
            val groupId = data.optLong("group_id")
            val model = data.string("model")
            val calls = data.string("calls")
            // A missing group_id reads as 0 through optLong. A record with no positive id, no
            // model or no calls yields null instead of a history.
            if (groupId <= 0L || model.isBlank() || calls.isBlank()) return null
            return DeepSeekToolHistory(groupId, model, calls, data.string("final_reasoning"))
        }
    }
}
