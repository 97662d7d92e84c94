/*
 * Captures 16 kHz mono 16-bit PCM from the microphone and turns filled sample blocks into a 0..1
 * level. A caller gets an instance from open, which checks the permission, the mute state and a
 * process-wide ownership flag before it builds the AudioRecord. The caller then calls start once,
 * loops on read until it returns 0, and calls close. requestStop may be called from another thread
 * to end the read loop. close stops and releases the recorder and clears the ownership flag so
 * that a later open can succeed.
 */
package com.prinorio.chat

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.coroutineContext
import kotlin.math.log10
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

/**
 * Owns one AudioRecord; recorder becomes null once close has taken it, and read and close treat
 * that as the closed state.
 */
class MicrophoneCapture private constructor(
    private var recorder: AudioRecord?
) : AutoCloseable {
    /**
     * Guards recorder and started so that close cannot release the recorder while start or read is
     * using it.
     */
    private val lock = Any()
    /**
     * Set by requestStop or close and read outside the lock, so a polling read loop sees it
     * without waiting for the lock.
     */
    private val stopRequested = AtomicBoolean()
    private var started = false

    fun start() {
        synchronized(lock) {
            // A stop requested before start makes start a silent no-op rather than an error.
            if (stopRequested.get()) return
            val capture = checkNotNull(recorder)
            // A second call to start throws IllegalStateException.
            check(!started)
            try {
                capture.startRecording()
            } catch (e: SecurityException) {
                throw IOException("麦克风权限不可用，请检查系统权限。", e)
            } catch (e: IllegalStateException) {
                throw IOException("无法启动麦克风，请检查是否被其他应用占用。", e)
            }
            // startRecording can return without throwing yet leave the recorder not recording, so
            // the state is checked before started is set.
            if (capture.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                throw IOException("无法启动麦克风，请检查是否被其他应用占用。")
            }
            started = true
        }
    }

    /**
     * Returns the number of samples written into buffer, or 0 once a stop is requested or the
     * recorder is closed; read errors become IOException, so it never returns a negative count.
     */
    suspend fun read(buffer: ShortArray): Int {
        require(buffer.isNotEmpty())
        while (!stopRequested.get()) {
            // Cancelling the calling coroutine surfaces here as CancellationException between
            // polls.
            coroutineContext.ensureActive()
            val count = synchronized(lock) {
                // The return inside the inline synchronized block exits read with 0 when close has
                // already taken the recorder.
                val capture = recorder ?: return 0
                if (stopRequested.get()) return 0
                check(started)
                capture.read(buffer, 0, buffer.size, AudioRecord.READ_NON_BLOCKING)
            }
            if (count > 0) return count
            // Errors reported after a stop request are ignored, and the while condition then ends
            // the loop with 0.
            if (count < 0 && !stopRequested.get()) {
                val message = if (count == AudioRecord.ERROR_DEAD_OBJECT) {
                    "麦克风连接已断开，请重新按住说话。"
                } else {
                    "无法读取麦克风，请检查是否被其他应用占用。"
                }
                throw IOException(message)
            }
            // Non-blocking read returned nothing yet; poll again shortly.
            if (!stopRequested.get()) delay(8)
        }
        return 0
    }

    fun requestStop() {
        stopRequested.set(true)
    }

    override fun close() {
        requestStop()
        // The recorder is detached under the lock but stopped and released outside it, so a
        // concurrent read sees null and returns 0; a second close finds null and returns without
        // touching owner.
        val capture = synchronized(lock) {
            val value = recorder ?: return
            recorder = null
            value
        }
        try {
            // Failures from stop are swallowed so that release still runs.
            runCatching {
                if (capture.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                    capture.stop()
                }
            }
            capture.release()
        } finally {
            owner.set(false)
        }
    }

    companion object {
        const val SAMPLE_RATE = 16_000
        const val FRAME_SAMPLES = 320

        // Only one capture may hold the microphone at a time.
        private val owner = AtomicBoolean()

        fun open(context: Context): MicrophoneCapture {
            if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                throw IOException("请允许麦克风权限后再试。")
            }
            if (context.getSystemService(AudioManager::class.java)?.isMicrophoneMute == true) {
                throw IOException("设备麦克风已静音，请检查系统的麦克风访问开关。")
            }
            // A second open while an earlier capture is still unclosed fails here instead of
            // competing for the device.
            if (!owner.compareAndSet(false, true)) {
                throw IOException("麦克风正在释放，请再试一次。")
            }
            var capture: AudioRecord? = null
            var transferred = false
            try {
                val minimum = AudioRecord.getMinBufferSize(
                    SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT
                )
                if (minimum <= 0) throw IOException("设备暂不支持此录音格式。")
                // 320 samples × 2 bytes = 640 bytes, which is 20 ms at 16 kHz; the buffer holds 8
                // frames (5120 bytes, 160 ms) or the platform minimum, whichever is larger.
                val frameBytes = FRAME_SAMPLES * Short.SIZE_BYTES
                capture = AudioRecord.Builder()
                    .setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION)
                    .setAudioFormat(AudioFormat.Builder()
                        .setSampleRate(SAMPLE_RATE)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                        .build())
                    .setBufferSizeInBytes(maxOf(minimum, frameBytes * 8))
                    .build()
                if (capture.state != AudioRecord.STATE_INITIALIZED) {
                    throw IOException("无法打开麦克风，请检查是否被其他应用占用。")
                }
                // Clearing capture and setting transferred stop the finally block from releasing a
                // recorder and owner flag that now belong to the returned instance.
                MicrophoneCapture(capture).also {
                    capture = null
                    transferred = true
                    return it
                }
            } catch (e: SecurityException) {
                throw IOException("麦克风权限不可用，请检查系统权限。", e)
            } catch (e: IllegalArgumentException) {
                throw IOException("设备暂不支持此录音格式。", e)
            } catch (e: UnsupportedOperationException) {
                throw IOException("无法打开麦克风，请检查是否被其他应用占用。", e)
            } finally {
                // On every failure path the partly built recorder is released and owner is
                // cleared, even if release throws.
                if (!transferred) {
                    try { capture?.release() } finally { owner.set(false) }
                }
            }
        }
    }
}

/**
 * Maps the RMS of the first count samples, with the DC offset removed, to 0..1; empty input or a
 * constant signal gives 0.
 */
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
    // Mean square minus squared mean gives the power around the DC offset.
    val variance = (squares.toDouble() / count) - (mean * mean)
    if (variance <= 0.0) return 0f

    // Power relative to 16-bit full scale (32768^2), in dB.
    val decibels = 10.0 * log10(variance / 1_073_741_824.0)
    // -52 dB maps to 0 and -16 dB to 1; for example, a standard deviation of 3276.8 gives a ratio
    // of 0.01, which is -20 dB and (−20+52)/36 ≈ 0.89.
    return ((decibels + 52.0) / 36.0).toFloat().coerceIn(0f, 1f)
}
