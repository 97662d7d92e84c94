/*
 * Parses a pasted password-reset URL into an email and a token, and returns null unless every part
 * has the expected form.
 */
package com.prinorio.chat

import kotlin.text.Regex
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

class PasswordResetLink private constructor(
    val email: String,
    val token: String
) {
    companion object {
        private val tokenFormat = Regex("[0-9a-f]{64}")

        fun parse(value: String): PasswordResetLink? {
            val url = value.trim().toHttpUrlOrNull() ?: return null
            // Rejects links that are not HTTPS, any explicit port other than 443, other hosts or
            // paths, and embedded credentials.
            if (!url.isHttps || url.port != 443 ||
                url.host !in setOf("service.example", "www.service.example") ||
                url.encodedPath != "/reset-password" ||
                url.username.isNotEmpty() ||
                url.password.isNotEmpty()) {
                return null
            }
            // singleOrNull rejects a parameter that is missing or repeated.
            val email = url.queryParameterValues("email").singleOrNull()
                ?.takeIf(String::isAccountEmail)
                ?: return null
            // The token must be exactly 64 lowercase hex characters, so uppercase hex is rejected.
            val token = url.queryParameterValues("token").singleOrNull()
                ?.takeIf { tokenFormat.matches(it) }
                ?: return null
            return PasswordResetLink(email, token)
        }
    }
}
