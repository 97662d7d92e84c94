/*
 * Runs an auth action and applies its JSON: a two-factor flag keeps the temporary token, otherwise
 * a session opens.
 */
package com.prinorio.chat

import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun runAuthentication(model: AppViewModel, action: suspend () -> JSONObject) {
    try {
        val data = action()
        if (data.optBoolean("requires_2fa")) {
            // Second factor needed: keep the temporary token for the follow-up step.
            model.ui = model.ui.copy(twoFactorToken = data.getString("temp_token"))
        } else {
            val tokens = Tokens.from(data)
            // The embedded user is used when present; otherwise it is fetched with the new access
            // token.
            val user = data.optJSONObject("user")?.let(User::from) ?: model.api.profile(tokens.access)
            model.openSession(user, tokens)
        }
    } catch (cancelled: CancellationException) {
        // Rethrown so cancellation never becomes an auth error.
        throw cancelled
    } catch (error: Exception) {
        model.ui = model.ui.copy(authError = model.displayMessage(error))
    } finally {
        // Clears the busy flag on every outcome.
        model.ui = model.ui.copy(authenticating = false)
    }
}
