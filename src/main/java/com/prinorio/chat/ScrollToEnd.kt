package com.prinorio.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

/**
 * Jumps the list to the item at [end], then resumes following the reply.
 */
internal suspend fun scrollToEndAndFollow(list: LazyListState, end: Int, followReply: MutableState<Boolean>)
{
    list.scrollToItem(end)
    // Not reached if scrollToItem is cancelled, so following then stays unchanged.
    followReply.value = true
}
