/*
 * Deletes all WebView web storage data when the Compose effect returning this result is disposed.
 */
package com.prinorio.chat

import android.webkit.WebStorage
import androidx.compose.runtime.DisposableEffectResult

internal class ClearWebStorageOnDispose : DisposableEffectResult {
    override fun dispose() { WebStorage.getInstance().deleteAllData() }
}
