/*
 * Loads the user's saved model policy, giving null when reading fails with an I/O error.
 */
package com.prinorio.chat

import java.io.IOException
import java.util.concurrent.CancellationException

internal suspend fun AppViewModel.openSessionPolicy(user: User): AppViewModel.ModelPolicy? = try {
    readModelPolicy(storage.choice(user.id))
} catch (error: CancellationException) {
    throw error
} catch (_: IOException) {
    null
}
