/*
 * Builds a Tokens pair from a login response's JSON; a blank access_token throws IOException, and
 * refresh_token is read through the string helper.
 */
package com.prinorio.chat

import java.io.IOException

import org.json.JSONObject

data class Tokens(val access: String, val refresh: String) {
    companion object {
        fun from(data: JSONObject): Tokens {
            val access = data.getString("access_token").takeIf(String::isNotBlank) ?: throw IOException("站点未返回登录凭证")
            return Tokens(access, data.string("refresh_token"))
        }
    }
}
