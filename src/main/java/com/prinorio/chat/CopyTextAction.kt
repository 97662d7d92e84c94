/*
 * Copies the bound message's text to the clipboard when invoked, as a no-argument callback tied to
 * that one message.
 */
package com.prinorio.chat

import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

internal class CopyTextAction(
    private val clipboard: ClipboardManager,
    private val message: Message,
) : () -> Unit
{
    override fun invoke()
    {
        clipboard.setText(AnnotatedString(message.text))
    }
}
