/*
 * Imports up to remaining URIs into the composer one at a time, and skips the rest once the draft
 * epoch no longer equals target. Errors are shown only while the draft is unchanged. The finally
 * block clears the importing flag only for that draft, but it always calls onDone.
 */
package com.prinorio.chat

import android.net.Uri
import java.util.concurrent.CancellationException

internal suspend fun AppViewModel.importAttachments(
    uris: List<Uri>,
    remaining: Int,
    target: Long,
    onDone: () -> Unit,
    user: User,
    name: String?,
    mime: String?,
) {
    try {
        for (uri in uris.take(remaining)) {
            if (target == draftEpoch) {
                try {
                    val attachment = importAttachment(user, uri, name, mime)
                    // The draft may have changed while reading; stale files are discarded.
                    if (target == draftEpoch) {
                        updateComposerAttachments(ui.composerAttachments + attachment)
                    } else {
                        deleteAttachmentFile(attachment)
                    }
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so the generic handler below cannot swallow it.
                    throw e
                } catch (e: Exception) {
                    if (target == draftEpoch) notify(displayMessage(e))
                }
            }
        }
    } finally {
        if (target == draftEpoch) ui = ui.copy(importingAttachments = false)
        onDone()
    }
}
