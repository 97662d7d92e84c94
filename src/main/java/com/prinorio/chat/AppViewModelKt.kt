package com.prinorio.chat

import java.text.Normalizer

private const val DEFAULT_CHAT_MODEL = "deepseek-flash"

internal const val STREAM_UPDATE_INTERVAL_MILLIS = 33L

internal const val INITIAL_MODEL_LOOKUP_TIMEOUT_MILLIS = 5_000L

/**
 * Keeps the previous model only while its group id is still listed, rebinding it to the current
 * group object. Otherwise it falls back to the default choice.
 */
internal fun List<Group>.permittedChatChoice(previous: Choice?): Choice? = firstOrNull { group ->
    previous?.group?.id?.let { it == group.id } == true
}?.let { group ->
    previous?.copy(group = group)
} ?: defaultChatChoice()

// Group names are compared after NFKC normalization with whitespace and
// format characters removed and case folded.
internal fun List<Group>.defaultChatChoice(): Choice? = associateBy { group ->
    Normalizer.normalize(group.name, Normalizer.Form.NFKC)
        .filterNot { character ->
            character.isWhitespace() || character.category == CharCategory.FORMAT
        }
        .lowercase()
}.let { groups ->
    groups["deepseek"]
        ?: groups["deepseek官方"]
}?.let { group ->
    Choice(group, DEFAULT_CHAT_MODEL)
}

// Replaces the first user prompt with the given id by a new message on a forked branch.
internal fun Conversation.withEditedPrompt(id: String, text: String, attachments: List<Attachment>): Conversation? {
    val trimmed = text.trim()
    // Blank text with attachments is still an edit; only both empty is rejected.
    if (trimmed.isBlank() && attachments.isEmpty()) return null
    val index = messages.indexOfFirst { message ->
        message.id == id && message.role == "user"
    }
    if (index < 0) return null
    val replacement = Message(role = "user", text = trimmed, attachments = attachments)
    // Messages after the edited prompt are left off the forked branch.
    return forkAt(index, replacement.id, messages.take(index) + replacement)
}
