package com.prinorio.chat

/// One model offered by the relay, with its context window when known.
data class RelayModel(val id: String, val contextWindow: Int?)
