/*
 * Replaces the shown source list in the shared state with each list passed in.
 */
package com.prinorio.chat

import androidx.compose.runtime.MutableState

internal class ShownSourcesUpdater(
    private val shownSources: MutableState<List<ChatSource>>,
) : (List<ChatSource>) -> Unit
{
    override fun invoke(sources: List<ChatSource>)
    {
        shownSources.value = sources
    }
}
