/*
 * Handles an action on one message: while a selection holds focus it only clears that focus, and
 * otherwise it passes the bound message to the edit callback.
 */
package com.prinorio.chat

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

internal class EditOrClearAction(
    private val selectionFocus: MutableState<Any?>,
    private val focus: FocusManager,
    private val edit: (Message) -> Unit,
    private val message: Message,
) : () -> Unit
{
    override fun invoke()
    {
        if(selectionFocus.value != null)
        {
            focus.clearFocus()
        }
        else
        {
            edit(message)
        }
    }
}
