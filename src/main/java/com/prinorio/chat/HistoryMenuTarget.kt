/*
 * Pairs an entry id and its integer anchor rectangle with the callback that receives the chosen
 * HistoryIcon.
 */
package com.prinorio.chat

import androidx.compose.ui.unit.IntRect

internal data class HistoryMenuTarget(
    val id: String,
    val anchor: IntRect,
    val onAction: (HistoryIcon) -> Unit
)
