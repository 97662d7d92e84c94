package com.prinorio.chat

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.suspendCancellableCoroutine

import okhttp3.CacheControl
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/** 应用内检查最新版。 */
internal object AppUpdates {
    private val client = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS)
        .callTimeout(15, TimeUnit.SECONDS).followRedirects(false).retryOnConnectionFailure(false).build()

    suspend fun latest(): AppRelease = suspendCancellableCoroutine { continuation ->
        val request = Request.Builder().url(releaseConfigUrl)
            .cacheControl(CacheControl.Builder().noCache().noStore().build()).build()
        val call = client.newCall(request)
        // Cancelling the coroutine aborts the HTTP call.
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
                        // Asking for 32769 bytes returns true only if the body exceeds 32 KiB, so
                        // it is rejected unread.
                        if (source.request(32 * 1024L + 1)) {
                            throw IOException("官网发布配置过大")
                        }
                        parseAppRelease(source.readUtf8())
                    }
                }
                // Status, size and parse failures resume the caller as exceptions.
                continuation.resumeWith(parsed)
            }
        })
    }
}
