package com.prinorio.chat

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import androidx.compose.runtime.MutableState
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The notice is set only after the save finishes, whether it succeeded or failed.
 */
internal suspend fun saveQrCodeAndNotify(context: Context, image: String, notice: MutableState<String>) {
    // Saving runs on the IO dispatcher to keep file work off the caller's thread.
    val saved = withContext(Dispatchers.IO) { saveQrCode(context, image) }
    notice.value = if (saved) "付款二维码已保存到相册。" else "无法保存付款二维码。"
}

/**
 * The PNG bytes of the order's data URL, or null when image is not a base64 PNG data URL.
 */
internal fun qrCodeBytes(image: String): ByteArray? =
    image.takeIf { it.startsWith("data:image/png;base64,") }
        ?.let { runCatching { Base64.decode(it.substringAfter(','), Base64.DEFAULT) }.getOrNull() }

/**
 * Writes the PNG as it is into a new gallery image. Below Android 10 this needs the storage
 * permission, which the app does not ask for: the insert then fails and false is returned.
 */
internal fun saveQrCode(context: Context, image: String): Boolean {
    val bytes = qrCodeBytes(image) ?: return false
    val resolver = context.contentResolver
    val values = ContentValues().apply {
        put(MediaStore.Images.Media.DISPLAY_NAME, "pay-qr-${System.currentTimeMillis()}.png")
        put(MediaStore.Images.Media.MIME_TYPE, "image/png")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
        }
    }
    val uri = try {
        resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
    } catch (_: Exception) {
        null
    } ?: return false
    val written = try {
        resolver.openOutputStream(uri)?.use { it.write(bytes) } != null
    } catch (_: IOException) {
        false
    }
    // A half-written entry is removed so the gallery shows no broken image.
    if (!written) resolver.delete(uri, null, null)
    return written
}
