@file:JvmName("MicrophoneCaptureKt")

package com.prinorio.chat

import kotlin.math.log10

fun microphoneAmplitude(samples: ShortArray, count: Int): Float {
    require(count in 0..samples.size)
    if (count == 0) return 0f

    var sum = 0L
    var squares = 0L
    for (index in 0 until count) {
        val value = samples[index].toLong()
        sum += value
        squares += value * value
    }

    val mean = sum.toDouble() / count
    // Variance rather than mean square removes any DC offset from the level.
    val variance = (squares.toDouble() / count) - (mean * mean)
    if (variance <= 0.0) return 0f

    // Power relative to 16-bit full scale (32768^2), in dB.
    val decibels = 10.0 * log10(variance / 1_073_741_824.0)
    // Maps −52 dB..−16 dB onto 0..1; for example −34 dB gives 0.5.
    return ((decibels + 52.0) / 36.0).toFloat().coerceIn(0f, 1f)
}
