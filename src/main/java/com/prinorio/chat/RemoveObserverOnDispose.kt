/*
 * Removes a lifecycle observer when the Compose effect returning this result is disposed, so it
 * stops getting events after that effect ends.
 */
package com.prinorio.chat

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

private class RemoveObserverOnDispose(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() { lifecycle.removeObserver(observer) }
}
