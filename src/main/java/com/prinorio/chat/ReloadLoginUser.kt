/*
 * Looks up the user for a login token through the API client.
 */
package com.prinorio.chat

private suspend fun AppViewModel.reloadLoginUser(token: String): User? = api.profile(token)
