/*
 * Fetches the profile for an access token through the view model's api.
 */
package com.prinorio.chat

internal suspend fun loadUserProfile(model: AppViewModel, accessToken: String) = model.api.profile(accessToken)
