/*
 * Returns the tokens that the view model's storage loads.
 */
package com.prinorio.chat

internal fun loadStoredTokens(model: AppViewModel) = model.storage.loadTokens()
