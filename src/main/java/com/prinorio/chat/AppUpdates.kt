/*
 * Checks for a newer app version by fetching a release script and reading one JavaScript object
 * assignment from it. latest() sends one uncached request, caps the body size and resumes the
 * coroutine with either the parsed AppRelease or the error. parseAppRelease strips comments,
 * requires exactly one matching assignment and reads its properties back to back. It then
 * normalizes the version and accepts a download address only on the listed HTTPS hosts.
 */
package com.prinorio.chat

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.suspendCancellableCoroutine

import okhttp3.CacheControl
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/** 应用内检查最新版。 */
internal object AppUpdates {
    /**
     * Redirects and connection retries are off, and callTimeout bounds the whole call at 15
     * seconds.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS)
        .callTimeout(15, TimeUnit.SECONDS).followRedirects(false).retryOnConnectionFailure(false).build()

    suspend fun latest(): AppRelease = suspendCancellableCoroutine { continuation ->
        val request = Request.Builder().url(releaseConfigUrl)
            .cacheControl(CacheControl.Builder().noCache().noStore().build()).build()
        val call = client.newCall(request)
        // Cancelling the coroutine cancels the network call as well.
        continuation.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, error: IOException) {
                continuation.resumeWithException(error)
            }

            override fun onResponse(call: Call, response: Response) {
                val parsed = runCatching {
                    response.use {
                        if (!it.isSuccessful) throw IOException("官网请求失败（HTTP ${it.code}）")
                        val body = it.body ?: throw IOException("官网未返回版本信息")
                        val source = body.source()
                        // request(n) is true once n bytes are buffered, so a body of 32768 bytes
                        // passes and 32769 is rejected.
                        if (source.request(MAX_CONFIG_BYTES + 1)) {
                            throw IOException("官网发布配置过大")
                        }
                        parseAppRelease(source.readUtf8())
                    }
                }
                // Any exception thrown above, including one from parsing, reaches the caller
                // through this result.
                continuation.resumeWith(parsed)
            }
        })
    }
}

private const val MAX_CONFIG_BYTES = 32_768L

// Setting prinorio.releaseConfig points the update check elsewhere (tests use the relay stub).
internal val releaseConfigUrl get() = System.getProperty("prinorio.releaseConfig", "https://release.example/config.js").toHttpUrl()

/**
 * Matches one single- or double-quoted literal on a single line, with backslash escapes allowed.
 */
private val jsString = """"(?:[^"\\\r\n]|\\.)*+"|'(?:[^'\\\r\n]|\\.)*+'"""
/**
 * Group 1 captures only string literals, so comments are replaced by a space and comment markers
 * inside strings are left alone.
 */
private val jsToken = Regex("($jsString)|//[^\\r\\n]*|/\\*[\\s\\S]*?\\*/")
private val releaseObject =
    Regex("""(?m)^[ \t]*window\s*\.\s*JINGYI_CONFIG\s*=\s*\{((?:$jsString|[^{}"'])*+)\}""")
/**
 * Each property is a bare or quoted key and a string, integer, boolean or null value, ending in a
 * comma or the end of the body.
 */
private val releaseProperty = Regex(
    """\s*(\w+|$jsString)\s*:\s*($jsString|[0-9]+|true|false|null)\s*(?:,|$)"""
)
private val releaseVersion = Regex("""[vV]?([0-9]{1,10})\.([0-9]{1,10})\.([0-9]{1,10})""")

/**
 * For example " v1.02.3 " gives [1, 2, 3]. A part above Int range, such as 9999999999, throws.
 */
internal fun versionParts(version: String): List<Int> =
    releaseVersion.matchEntire(version.trim())
        ?.groupValues
        ?.drop(1)
        ?.map { part -> part.toIntOrNull() ?: throw IOException("版本号格式不正确") }
        ?: throw IOException("版本号格式不正确")

fun parseAppRelease(script: String): AppRelease {
    // Drop JS comments while keeping string literals untouched.
    val executable = jsToken.replace(script) { it.groups[1]?.value ?: " " }
    // Zero or several assignments both fail.
    val body = releaseObject.findAll(executable).singleOrNull()?.groupValues?.get(1)?.trim()
        ?: throw IOException("无法读取官网发布配置")
    val properties = linkedMapOf<String, String>()
    var index = 0
    // matchAt must start exactly where the last match ended, so any stray text fails, while a
    // trailing comma still ends the loop.
    while (index < body.length) {
        val match =
            releaseProperty.matchAt(body, index) ?: throw IOException("官网发布配置格式不正确")
        // Quotes are stripped, so version and "version" count as duplicates.
        val key = match.groupValues[1].trim('"', '\'')
        if (properties.put(key, match.groupValues[2]) != null) {
            throw IOException("官网发布配置重复")
        }
        index = match.range.last + 1
    }

    fun value(name: String): String {
        val raw =
            properties[name] ?: throw IOException("官网缺少版本信息或下载地址")
        // Only quoted values without escapes are accepted, so numbers, booleans and null are
        // rejected here.
        if (raw.first() !in "\"'" || '\\' in raw) {
            throw IOException("官网版本信息或下载地址格式不正确")
        }
        return raw.substring(1, raw.lastIndex).trim()
    }

    // Rewrites "v01.2.3" as "1.2.3".
    val version = versionParts(value("version")).joinToString(".")
    val downloadUrl =
        value("downloadUrl").takeIf(String::isNotEmpty)
            ?: throw IOException("官网下载地址为空")
    // A relative path such as "/app.apk" resolves against the config URL.
    val url = releaseConfigUrl.resolve(downloadUrl)
    if (url == null ||
        !url.isHttps ||
        url.port != 443 ||
        url.host !in setOf("release.example", "www.release.example") ||
        url.username.isNotEmpty() ||
        url.password.isNotEmpty()
    ) {
        throw IOException("官网下载地址无效")
    }
    return AppRelease(version, url.toString())
}
