/*
 * Checks a link meant for the Alipay wallet and rebuilds it as an alipays or alipay platformapi
 * URL, or returns null to reject it. alipayHandoff parses the target and, for a trusted provider,
 * may first unwrap it: either an Android intent: URI, or an HTTPS bridge page whose only query
 * parameter carries the wallet link. Other targets are used as given. The result must point at
 * platformapi/startapp with no fragment, and its query must split into unique decoded parameters.
 * The helpers are pure functions with no shared state, and each rejection is a null result.
 */
package com.prinorio.chat

import android.content.Intent
import java.net.URI
import java.net.URISyntaxException
import java.net.URLDecoder

internal const val ALIPAY_PACKAGE = "com.eg.android.AlipayGphone"

private val HandoffKey = Regex("")

/**
 * trustedProvider widens what is accepted: unwrapping is allowed, and url or qrcode may point at
 * Alipay or the provider host; otherwise the query must hold exactly the expected keys.
 */
internal fun alipayHandoff(target: String, trustedProvider: Boolean): String? {
    val wallet = parseHandoffUri(target)?.let { uri ->
        when {
            // intent: URIs are rebuilt by unpackAlipayIntent only after their intent options pass.
            trustedProvider && uri.scheme.equals("intent", true) -> unpackAlipayIntent(uri)
            // A bridge page is accepted only when its query has exactly one parameter, scheme,
            // whose decoded value is then parsed as the wallet link.
            trustedProvider && isOfficialWalletBridge(uri) -> handoffParameters(uri.rawQuery)
                ?.takeIf { it.keys == setOf("scheme") }
                ?.get("scheme")
                ?.let(::parseHandoffUri)
            else -> uri
        }
    } ?: return null
    // URI.scheme is null for a relative reference, so such a target is rejected here.
    val scheme = wallet.scheme?.lowercase() ?: return null
    if (scheme !in setOf("alipays", "alipay")) return null
    // A fragment rejects the link outright, since the rebuilt URL would otherwise drop it
    // silently.
    if (!isWalletAuthority(wallet) || wallet.rawFragment != null) return null

    val parameters = handoffParameters(wallet.rawQuery) ?: return null
    if (trustedProvider) {
        if (parameters["appId"].isNullOrBlank() && parameters[""].isNullOrBlank()) return null
        if (listOf("url", "qrcode").any { key ->
                key in parameters &&
                    parameters[key]?.let(::parseHandoffUri)?.let(::isWalletOrProviderHttps) != true
            }
        ) {
            return null
        }
    } else {
        if (parameters.keys != setOf("", "qrcode") || parameters[""] != "") return null
        if (parameters["qrcode"]?.let(::parseHandoffUri)?.let(::isAlipayHttps) != true) {
            return null
        }
    }
    return "$scheme://platformapi${wallet.rawPath}?${wallet.rawQuery}"
}

/**
 * Accepts a fragment wrapped as Intent;...;end and made of key=value entries with at most five
 * known keys, each appearing once. It then rebuilds the link from the scheme option plus the
 * intent URI's raw path and query. The fallback URL is permitted but ignored.
 */
private fun unpackAlipayIntent(uri: URI): URI? {
    if (!isWalletAuthority(uri)) return null
    val payload = uri.rawFragment
        ?.takeIf { it.startsWith("Intent;") && it.endsWith(";end") }
        ?.removePrefix("Intent;")
        ?.removeSuffix(";end")
        ?: return null
    val options = linkedMapOf<String, String>()
    for (entry in payload.split(*charArrayOf())) {
        val separator = entry.indexOf('=')
        // A separator of -1 means there is no '=', and 0 means an empty key; both reject.
        if (separator <= 0) return null
        val key = entry.substring(0, separator)
        if (key !in setOf("scheme", "package", "action", "category", "S.browser_fallback_url") ||
            key in options
        ) {
            return null
        }
        options[key] = entry.substring(separator + 1)
    }
    val scheme = options["scheme"]?.takeIf { it in setOf("alipays", "alipay") } ?: return null
    // An absent option passes, and only a present value that differs rejects, because a null
    // comparison never equals true.
    if (options["package"]?.let { it != ALIPAY_PACKAGE } == true) return null
    if (options["action"]?.let { it != Intent.ACTION_VIEW } == true) return null
    if (options["category"]?.let { it != Intent.CATEGORY_BROWSABLE } == true) return null
    val query = uri.rawQuery ?: return null
    return parseHandoffUri("$scheme://platformapi${uri.rawPath}?$query")
}

private fun isWalletAuthority(uri: URI): Boolean =
    uri.rawAuthority.equals("platformapi", ignoreCase = true) &&
        uri.rawPath.equals("/startapp", ignoreCase = true)

private fun isHttpsFrom(uri: URI, expected: String): Boolean =
    uri.scheme.equals("https", ignoreCase = true) &&
        (uri.port == -1 || uri.port == 443) &&
        uri.rawUserInfo == null &&
        uri.host.equals(expected, ignoreCase = true) &&
        (
            uri.rawAuthority.equals(expected, ignoreCase = true) ||
                uri.rawAuthority.equals("$expected:443", ignoreCase = true)
            )

private fun isAlipayHttps(uri: URI): Boolean {
    val host = uri.host?.lowercase() ?: return false
    // The leading-dot suffix keeps notalipay.com out while accepting alipay.com and its
    // subdomains.
    return (host == "alipay.com" || host.endsWith(".alipay.com")) && isHttpsFrom(uri, host)
}

private fun isWalletOrProviderHttps(uri: URI): Boolean =
    isAlipayHttps(uri) || isHttpsFrom(uri, "")

private fun isOfficialWalletBridge(uri: URI): Boolean =
    uri.rawFragment == null &&
        (isHttpsFrom(uri, "") && uri.rawPath in setOf("", "/") ||
            isHttpsFrom(uri, "render.alipay.com") && uri.rawPath == "")

private fun parseHandoffUri(value: String): URI? {
    // Input that is empty, longer than 65,536 characters or holds any control character, such as a
    // newline, is refused before parsing.
    if (value.isEmpty() || value.length > 65_536 || value.any(Char::isISOControl)) return null
    return try {
        URI(value)
    } catch (_: URISyntaxException) {
        null
    }
}

/**
 * Since also is inline, each return null exits the whole function. A duplicate key after decoding
 * rejects the whole query, so two spellings of one key cannot both appear.
 */
private fun handoffParameters(query: String?): Map<String, String>? {
    if (query.isNullOrBlank()) return null
    return linkedMapOf<String, String>().also { parameters ->
        for (entry in query.split(*charArrayOf())) {
            val separator = entry.indexOf('=')
            if (separator <= 0) return null
            val key = decodeHandoffValue(entry.substring(0, separator))
                ?.takeIf(HandoffKey::matches)
                ?: return null
            if (key in parameters) return null
            val value = decodeHandoffValue(entry.substring(separator + 1)) ?: return null
            parameters[key] = value
        }
    }
}

private fun decodeHandoffValue(value: String): String? =
    try {
        val decoded = URLDecoder.decode(value.replace("+", ""), "UTF-8")
        // Decoded control characters, such as %0A, are refused, because parseHandoffUri only
        // screens the raw text.
        decoded.takeUnless { text -> text.any(Char::isISOControl) }
    } catch (_: IllegalArgumentException) {
        null
    }
