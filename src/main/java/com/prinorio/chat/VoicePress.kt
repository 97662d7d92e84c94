package com.prinorio.chat

/**
 * Pairs a user id with a conversation id; visible only inside this file.
 */
private class VoicePress(val userId: Long, val conversationId: String)
