/*
 * Turns (scrolling, canScrollForward) pairs into follow decisions: during a scroll it only records
 * that the user scrolled, and when that scroll ends at the list's end it resumes following.
 */
package com.prinorio.chat

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class ScrollFollowCollector(
    private val userScrolled: Ref.BooleanRef, private val followReply: MutableState<Boolean>
) : FlowCollector<Pair<Boolean, Boolean>> {
    override suspend fun emit(value: Pair<Boolean, Boolean>) {
        val scrolling = value.first
        val canScrollForward = value.second
        when {
            scrolling        -> userScrolled.element = true
            // Example: (true, x) sets the ref; a later (false, false) sets followReply and clears
            // the ref; (false, true) only clears it.
            userScrolled.element -> {
                if (!canScrollForward) followReply.value = true
                userScrolled.element = false
            }
        }
    }
}
