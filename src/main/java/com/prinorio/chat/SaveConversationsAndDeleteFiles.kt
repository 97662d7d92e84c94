/*
 * Stores a user's conversations, then deletes the listed attachment files.
 */
package com.prinorio.chat

import java.io.File

internal suspend fun saveConversationsAndDeleteFiles(
    model: AppViewModel,
    userId: Long,
    conversations: List<Conversation>,
    deleteAfter: List<Attachment>
) {
    model.storage.saveConversations(userId, conversations)
    // Skipped if saving throws.
    deleteAfter.forEach { File(it.path).delete() }
}
