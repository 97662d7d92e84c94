/*
 * Immutable holder for a policy's threshold, retention and summaryOutput values.
 */
package com.prinorio.chat

internal data class HarnessPressurePolicy(
    val threshold: Long,
    val retention: Long,
    val summaryOutput: Int,
)
