/*
 * Removes the file behind each attachment's path, one after another.
 */
package com.prinorio.chat

import java.io.File

internal suspend fun deleteDraftFiles(attachments: List<Attachment>) {
    attachments.forEach { File(it.path).delete() }
}
