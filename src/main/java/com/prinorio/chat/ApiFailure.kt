/*
 * Carries an HTTP failure's status, error code and parameter as an IOException, and classifies it
 * through derived flags. Context-size rejections are recognized on 400 or 422 either by a known
 * code or by matching the message against English and Chinese phrasings.
 */
package com.prinorio.chat

import java.io.IOException

internal class ApiFailure(
    val status: Int,
    message: String,
    val code: String = "",
    val parameter: String = "",
) : IOException(message) {
    /**
     * Status and code must both match exactly; unlike contextRejected, the code match is
     * case-sensitive.
     */
    val jingyiGroupForbidden: Boolean
        get() = status == 403 && code == "JINGYI_GROUP_FORBIDDEN"

    val jingyiPolicyUnavailable: Boolean
        get() = status == 503 && code == "JINGYI_POLICY_UNAVAILABLE"

    /**
     * For example, status 400 with the message "maximum context length is 8192 tokens" matches the
     * first alternative and yields true, while status 500 with the same message yields false.
     */
    val contextRejected: Boolean
        get() {
            if (status != 400 && status != 422) return false
            if (code.lowercase() in contextRejectionCodes) return true
            // Throwable.message is nullable, so a missing message is matched as empty text.
            return contextRejectionMessage.containsMatchIn(message.orEmpty())
        }

    companion object {
        /**
         * These are compared against the lowercased code.
         */
        private val contextRejectionCodes = setOf(
            "context_length_exceeded",
            "context_window_exceeded",
            "max_context_length_exceeded",
            "prompt_too_long",
            "input_too_long",
        )

        /**
         * The bounded gaps keep each match to one nearby phrase instead of words spread across a
         * long message.
         */
        private val contextRejectionMessage = Regex(
            "maximum (?:model )?context (?:length|window) is [\\d,]+ tokens?|" +
                "context (?:length|window).{0,80}(?:exceed|overflow|too (?:long|large))|" +
                "exceed.{0,40}(?:context (?:length|window)|max model length)|" +
                "context (?:overflow|limit exceeded|exceeds (?:the )?limit)|" +
                "(?:prompt|input) (?:is )?too (?:long|large)|" +
                "上下文.{0,20}(?:超过|超出|溢出)|" +
                "(?:超出|超过).{0,20}上下文|" +
                "输入.{0,16}(?:过长|超过.{0,20}(?:上限|限制))",
            RegexOption.IGNORE_CASE,
        )
    }
}
