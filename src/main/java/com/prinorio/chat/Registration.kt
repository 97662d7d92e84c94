package com.prinorio.chat

/// Reason this site's registration cannot be used from the app, or null when it can.
fun registrationAccessError(config: PublicConfig?, termsAccepted: Boolean): String? = when {
    config == null -> "请先加载站点注册设置"
    !config.register || config.backendOnly -> "站点暂未开放注册"
    config.captcha -> "站点已启用网页人机验证，请在站点完成注册"
    // An agreement-gated site needs both the user's acceptance and a non-blank revision, so
    // accepting an agreement with no revision still blocks registration.
    config.agreement && (!termsAccepted || config.revision.isBlank()) -> "请先阅读并同意站点协议"
    else -> null
}

/// Validate an email address and applicable suffix.
fun registrationEmailError(config: PublicConfig, email: String): String? {
    val address = email.trim().lowercase()
    if (!address.isAccountEmail()) return "请输入有效的邮箱地址"
    // A registration domain quota or an empty suffix list lets any valid address through.
    if (config.registrationDomainQuota || config.emailSuffixes.isEmpty()) return null
    // Suffixes are normalised, so " @Example.COM" matches "example.com".
    val allowed = config.emailSuffixes.map { it.trim().removePrefix("@").lowercase() }
    if (address.substringAfterLast('@') in allowed) return null
    val names = allowed.joinToString("、") { "@$it" }
    return "此邮箱后缀暂不支持注册。可用于注册的邮箱后缀有 $names"
}

fun String.isAccountEmail(): Boolean =
    length <= 254 && EmailAddress.matches(this)

private val EmailAddress = Regex("[^\\s@]+@[^\\s@]+\\.[^\\s@]+")
