/*
 * Builds a User from a JSON object, taking name from the username field; a missing or non-numeric
 * balance becomes 0.0.
 */
package com.prinorio.chat

import org.json.JSONObject

data class User(val id: Long, val email: String, val name: String, val balance: Double) {
    companion object {
        fun from(data: JSONObject) = User(
            id = data.getLong("id"),
            email = data.string("email"),
            name = data.string("username"),
            balance = data.optDouble("balance", 0.0)
        )
    }
}
