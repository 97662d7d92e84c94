/*
 * Holds whether recording is on, an optional amplitude and a sample time.
 */
package com.prinorio.chat

data class VoiceMeter(
    val recording: Boolean = false,
    val amplitude: Float? = null,
    val sampledAtMillis: Long = 0,
)
