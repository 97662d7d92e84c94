/*
 * Watches interaction events and stops following the reply as soon as a drag starts; drag stop,
 * cancel and other interactions leave the flag unchanged.
 */
package com.prinorio.chat

import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class DragStartCollector(private val followReply: MutableState<Boolean>) :
    FlowCollector<Interaction>
{
    override suspend fun emit(value: Interaction) {
        if(value is DragInteraction.Start)
        {
            followReply.value = false
        }
    }
}
