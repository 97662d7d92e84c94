package com.prinorio.chat

/// The model input for one upload, plus what it costs.
data class RequestContext(
    val messages: List<Message>,
    val summary: ContextSummary?,
    val estimatedInput: Long,
    val compactionFailed: Boolean = false,
) {
    /// Completion budget, or null when none can be requested: the model must have known limits,
    /// the reported window must be present, and the room left after the estimated input and a
    /// 128-token margin must be at least one token and below the model's maximum output.
    fun outputLimit(model: String, contextWindow: Int?): Int? =
        modelTokenLimits(model)?.maxOutput?.let { maximum ->
            contextWindow?.let { window -> (window - estimatedInput - 128).takeIf { it in 1..<maximum } }
                ?.toInt()
        }
}
