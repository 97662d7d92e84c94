/*
 * Asks the action handler to regenerate the bound message, identified by its id.
 */
package com.prinorio.chat

internal class RegenerateAction(
    private val onAction: (ChatAction) -> Unit,
    private val message: Message,
) : () -> Unit
{
    override fun invoke()
    {
        onAction(ChatAction.Regenerate(message.id))
    }
}
