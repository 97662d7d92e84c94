package com.prinorio.chat

/**
 * Reads the id of a message.
 */
internal val messageIdGetter: (Message) -> String = Message::id
