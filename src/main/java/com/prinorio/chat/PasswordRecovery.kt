/*
 * Decides whether password recovery is offered and returns an error message for an invalid new
 * password, or null.
 */
package com.prinorio.chat

fun PublicConfig?.passwordRecoveryEnabled(): Boolean =
    this != null && passwordReset && emailCode && !backendOnly

fun resetPasswordValidation(password: String): String? = when {
    password.codePointCount(0, password.length) < 6 -> "新密码至少需要 6 个字符"
    // The maximum is counted in UTF-8 bytes, so 25 Chinese characters (75 bytes) fail.
    password.toByteArray(Charsets.UTF_8).size > 72 -> "新密码不能超过 72 字节，请缩短密码"
    else -> null
}
