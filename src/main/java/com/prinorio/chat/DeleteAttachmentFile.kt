/*
 * Deletes an attachment's file on the IO dispatcher and returns whether the deletion succeeded.
 */
package com.prinorio.chat

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun deleteAttachmentFile(attachment: Attachment) =
    withContext(Dispatchers.IO) {
        File(attachment.path).delete()
    }
