/*
 * Fetches small icons over HTTP and turns them into downscaled bitmaps, keeping successful results
 * in a process-wide LRU cache keyed by URL. load returns a cached icon when present; otherwise it
 * enqueues an OkHttp call and resumes the suspended caller from the callback with the decoded icon
 * or null. decode rejects failed or oversized responses, reads the image bounds, then samples down
 * by powers of two. Failed loads are not cached, so a later call fetches again.
 */
package com.prinorio.chat

import android.graphics.BitmapFactory
import android.util.LruCache
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/// Best-effort loader for small search-result icons, kept in an in-memory cache.
object SearchIcons {
    // Holds up to 64 decoded icons, evicting the least recently used.
    private val cache = LruCache<HttpUrl, ImageBitmap>(64)
    private const val MAX_ICON_SIDE = 96
    private const val MAX_BYTES = 96 * 1024L
    private val client = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .callTimeout(4, TimeUnit.SECONDS)
        .build()

    fun cached(url: HttpUrl): ImageBitmap? = cache[url]

    suspend fun load(url: HttpUrl): ImageBitmap? = cached(url) ?: suspendCancellableCoroutine { continuation ->
        val call = client.newCall(Request.Builder().url(url).build())
        // Cancelling the coroutine cancels the HTTP call; a resume that arrives after cancellation
        // is dropped by the cancelled continuation.
        continuation.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = continuation.resume(null)
            override fun onResponse(call: Call, response: Response) {
                // IOExceptions raised while reading the body become null, so the caller is still
                // resumed.
                val icon = try { response.use(::decode) } catch (_: IOException) { null }
                icon?.let { cache.put(url, it) }
                continuation.resume(icon)
            }
        })
    }

    private fun decode(response: Response): ImageBitmap? {
        val body = response.body ?: return null
        // OkHttp reports an unknown length as -1, so this only catches bodies that declare their
        // size.
        if (!response.isSuccessful || body.contentLength() > MAX_BYTES) return null
        val source = body.source()
        // Reject bodies larger than MAX_BYTES even when no length was declared.
        if (source.request(MAX_BYTES + 1)) return null
        val bytes = source.readByteArray()
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        // Decoding with inJustDecodeBounds allocates no pixels; non-positive sizes mean the bytes
        // could not be read as an image.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var scale = 1
        // For a 300x200 image, 300/1 and 300/2 exceed 96, but 300/4 is 75, so inSampleSize becomes
        // 4 and the result is about 75x50.
        while (maxOf(bounds.outWidth, bounds.outHeight) / scale > MAX_ICON_SIDE) scale *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = scale }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)?.asImageBitmap()
    }
}
