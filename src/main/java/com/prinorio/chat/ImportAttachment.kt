/*
 * Reads a picked URI into a stored attachment for the user, running the storage read on the IO
 * dispatcher.
 */
package com.prinorio.chat

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AppViewModel.importAttachment(
    user: User,
    uri: Uri,
    name: String?,
    mime: String?,
) = withContext(Dispatchers.IO) {
    storage.readAttachment(user.id, uri, name, mime)
}
