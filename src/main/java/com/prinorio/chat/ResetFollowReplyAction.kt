/*
 * A no-argument callback that stops following the reply by clearing the shared follow flag.
 */
package com.prinorio.chat

import androidx.compose.runtime.MutableState

internal class ResetFollowReplyAction(
    private val followReply: MutableState<Boolean>,
) : () -> Unit
{
    override fun invoke()
    {
        followReply.value = false
    }
}
