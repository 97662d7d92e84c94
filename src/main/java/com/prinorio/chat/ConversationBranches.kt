/*
 * Keeps alternate versions of an edited message together with everything after it. forkAt saves
 * the current tail as a version and shows a replacement. moveVersion swaps the shown tail for an
 * adjacent saved one.
 */
package com.prinorio.chat

/**
 * Gives the 1-based position and count in the first branch holding the id; the second of three
 * versions yields (2, 3).
 */
fun Conversation.versionOf(messageId: String): MessageVersion? =
    branches.firstNotNullOfOrNull { branch ->
        val index = branch.versions.indexOfFirst { it.messageId == messageId }
        if (index >= 0) MessageVersion(index + 1, branch.versions.size) else null
    }

fun Conversation.forkAt(
    messageIndex: Int,
    replacementId: String,
    replacement: List<Message>,
): Conversation {
    val editedId = messages[messageIndex].id
    // The saved history covers the edited message and everything after it, with the summary and
    // measurement current at fork time.
    val originalVersion = BranchVersion(editedId, branchHistory(messageIndex))
    val replacementVersion = BranchVersion(replacementId)
    val existingIndex = branches.indexOfFirst { branch ->
        branch.versions.any { it.messageId == editedId }
    }
    val nextBranches = branches.toMutableList()

    // The first edit of a message starts a branch holding the original and the replacement, and
    // later edits append to that branch.
    if (existingIndex < 0) {
        nextBranches += MessageBranch(listOf(originalVersion, replacementVersion))
    } else {
        val oldVersions = nextBranches[existingIndex].versions
        // The edited message's entry is replaced with its freshly saved history.
        val updatedVersions = oldVersions.map { version ->
            if (version.messageId == editedId) originalVersion else version
        }
        val versions = updatedVersions + replacementVersion
        nextBranches[existingIndex] = MessageBranch(versions)
    }

    val prefix = messages.take(messageIndex)
    // A summary or measurement is kept only if the message it runs through lies before the edit
    // point, since later ones were replaced.
    return copy(
        messages = replacement,
        contextSummary = contextSummary?.takeIf { summary ->
            prefix.any { it.id == summary.throughMessageId }
        },
        contextMeasurement = contextMeasurement?.takeIf { measurement ->
            prefix.any { it.id == measurement.throughMessageId }
        },
        branches = nextBranches,
    )
}

fun Conversation.moveVersion(messageId: String, offset: Int): Conversation? {
    // Only a single step to an adjacent version is allowed.
    if (offset != -1 && offset != 1) return null
    val index = messages.indexOfFirst { it.id == messageId }
    val branchIndex = branches.indexOfFirst { branch ->
        branch.versions.any { it.messageId == messageId }
    }
    if (index < 0 || branchIndex < 0) return null
    val versions = branches[branchIndex].versions.toMutableList()
    val current = versions.indexOfFirst { it.messageId == messageId }
    // Fails at either end of the branch or when the neighbour has no saved history.
    val target = versions.getOrNull(current + offset) ?: return null
    val restored = target.history ?: return null
    // The tail shown from this message onward is stored on the current version before being
    // swapped out.
    versions[current] = BranchVersion(messageId, branchHistory(index))
    versions[current + offset] = target.copy(history = null)
    val nextBranches = branches.toMutableList().also {
        it[branchIndex] = MessageBranch(versions)
    }
    // Messages before the edited one stay, and the restored tail is appended with its own summary
    // and measurement.
    return copy(
        messages = messages.take(index) + restored.messages,
        contextSummary = restored.contextSummary,
        contextMeasurement = restored.contextMeasurement,
        branches = nextBranches,
    )
}

/**
 * Lazily yields the attachments of shown messages, then those in every saved history, so hidden
 * versions count too.
 */
fun Conversation.allAttachments(): Sequence<Attachment> = sequence {
    messages.forEach { yieldAll(it.attachments) }
    branches.forEach { branch ->
        branch.versions.forEach { version ->
            version.history?.messages?.forEach { yieldAll(it.attachments) }
        }
    }
}

private fun Conversation.branchHistory(from: Int) = BranchHistory(
    messages = messages.drop(from),
    contextSummary = contextSummary,
    contextMeasurement = contextMeasurement,
)
