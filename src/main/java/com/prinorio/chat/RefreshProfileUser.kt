/*
 * Fetches the profile for a token through the API client.
 */
package com.prinorio.chat

private suspend fun AppViewModel.refreshProfileUser(token: String): User? = api.profile(token)
