/*
 * Holds one message so the slider callback takes only an offset, then hands that message's id, the
 * offset, focus manager, handler and follow flag to moveVersion.
 */
package com.prinorio.chat

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

internal class VersionSliderListener(
    private val message: Message,
    private val focus: FocusManager,
    private val onAction: (ChatAction) -> Unit,
    private val followReply: MutableState<Boolean>,
) : (Int) -> Unit
{
    override fun invoke(offset: Int)
    {
        moveVersion(focus, onAction, followReply, message.id, offset)
    }
}
