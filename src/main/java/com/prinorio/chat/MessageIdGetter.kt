package com.prinorio.chat

/**
 * Reads the id of a message.
 */
private val messageIdGetter: (Message) -> String = Message::id
