/*
 * Sends a Read action carrying the bound message's text to the action handler.
 */
package com.prinorio.chat

internal class ReadAction(
    private val onAction: (ChatAction) -> Unit,
    private val message: Message,
) : () -> Unit
{
    override fun invoke()
    {
        onAction(ChatAction.Read(message.text))
    }
}
