/*
 * Holds sign-up input and checks it against the public config, returning the first error message
 * it finds or null when all checks pass.
 */
package com.prinorio.chat

data class RegistrationForm(
    val email: String,
    val password: String,
    val code: String,
    val invitationCode: String,
    val promoCode: String,
) {
    fun validationError(config: PublicConfig): String? {
        registrationEmailError(config, email)?.let { return it }
        // The length counts code points, so an emoji counts as one character toward the minimum of
        // six.
        if (password.codePointCount(0, password.length) < 6) return "密码至少需要 6 个字符"
        if (config.emailCode && (code.length != 6 || code.any { it !in '0'..'9' })) {
            return "请输入邮件中的 6 位验证码"
        }
        if (config.invitation && invitationCode.isBlank()) return "请输入邀请码"
        return null
    }
}
