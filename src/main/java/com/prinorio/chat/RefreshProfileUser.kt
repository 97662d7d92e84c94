package com.prinorio.chat

/**
 * Returns what api.profile gives, null included; nothing is caught here.
 */
private suspend fun AppViewModel.refreshProfileUser(accountKey: String): User? = api.profile(accountKey)
