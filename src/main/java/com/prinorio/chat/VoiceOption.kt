package com.prinorio.chat

/** A system voice offered on the voices page: engine name and its display label. */
data class VoiceOption(val id: String, val label: String)
