package com.prinorio.chat

/**
 * Pairs a user id with a conversation id.
 */
class VoicePress(val userId: Long, val conversationId: String)
