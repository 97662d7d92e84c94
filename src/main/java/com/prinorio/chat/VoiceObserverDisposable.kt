/*
 * On disposal, unregisters the lifecycle observer first and then closes the voice engine.
 */
package com.prinorio.chat

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class VoiceObserverDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val voice: VoiceEngine,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        voice.close()
    }
}
