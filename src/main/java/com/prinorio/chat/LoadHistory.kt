/*
 * Saves the tokens, then returns the user's conversations, with both steps on the IO dispatcher.
 */
package com.prinorio.chat

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AppViewModel.loadHistory(
    tokens: Tokens,
    user: User,
) = withContext(Dispatchers.IO) {
    storage.saveTokens(tokens)
    storage.conversations(user.id)
}
