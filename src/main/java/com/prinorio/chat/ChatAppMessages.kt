/*
 * Shows every event from the model as a snackbar.
 */
package com.prinorio.chat

import androidx.compose.material3.SnackbarHostState

internal suspend fun collectChatMessages(model: AppViewModel, snackbar: SnackbarHostState) {
    // showSnackbar suspends until dismissed, so later events wait in order.
    model.events.collect { snackbar.showSnackbar(it) }
}
