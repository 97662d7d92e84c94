package com.prinorio.chat

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

/**
 * While a selection is active, clears focus when the pointer is released before the long-press
 * timeout. Listens on [PointerEventPass.Final].
 */
internal suspend fun AwaitPointerEventScope.awaitTapFocusGesture(
    selectionFocus: MutableState<Any?>,
    focus: FocusManager
) {
    awaitFirstDown(pass = PointerEventPass.Final)
    // With no active selection there is nothing to clear, so the tap is ignored.
    if(selectionFocus.value == null)
    {
        return
    }
    val longPressTimeout = viewConfiguration.longPressTimeoutMillis
    // The timeout turns a held press into null, so a long press keeps focus.
    val up = withTimeoutOrNull(longPressTimeout) { waitForUpOrCancellation() }
    // Null also covers a cancelled gesture, which likewise keeps focus.
    if(up != null)
    {
        focus.clearFocus()
    }
}
