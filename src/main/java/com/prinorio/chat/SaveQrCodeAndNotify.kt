package com.prinorio.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The notice is set only after the save finishes, whether it succeeded or failed.
 */
private suspend fun saveQrCodeAndNotify(context: Context, image: String, notice: MutableState<String>) {
    // Saving runs on the IO dispatcher to keep file work off the caller's thread.
    val saved = withContext(Dispatchers.IO) { saveQrCode(context, image) }
    notice.value = if (saved) "付款二维码已保存到相册。" else "无法保存付款二维码。"
}
