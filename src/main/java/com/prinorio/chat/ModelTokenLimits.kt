/*
 * Pairs a model's context window size with its maximum output token count.
 */
package com.prinorio.chat

data class ModelTokenLimits(
    val contextWindow: Int,
    val maxOutput: Int
)
