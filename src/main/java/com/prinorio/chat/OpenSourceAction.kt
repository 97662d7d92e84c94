/*
 * Wraps each source URL in an OpenSource action and forwards it to the handler.
 */
package com.prinorio.chat

internal class OpenSourceAction(
    private val onAction: (ChatAction) -> Unit,
) : (String) -> Unit
{
    override fun invoke(url: String)
    {
        onAction(ChatAction.OpenSource(url))
    }
}
