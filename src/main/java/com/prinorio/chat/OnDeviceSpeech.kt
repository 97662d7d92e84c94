/*
 * Streams microphone audio through an on-device sherpa-onnx recognizer and delivers the final text
 * on the main thread. Each press gets one Recording, whose end state and open capture let the
 * main-thread calls stopListening and cancelListening steer the background loop in recognize.
 * listen runs recognition on an IO coroutine under a mutex that serializes use of the single
 * cached recognizer. It then posts the outcome to the main looper, where the outcome is dropped
 * unless that recording is still active. Levels are published through meter as chunks are read,
 * and close releases the recognizer under the same lock.
 */
package com.prinorio.chat

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.k2fsa.sherpa.onnx.OnlineModelConfig
import com.k2fsa.sherpa.onnx.OnlineRecognizer
import com.k2fsa.sherpa.onnx.OnlineRecognizerConfig
import com.k2fsa.sherpa.onnx.OnlineZipformer2CtcModelConfig
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Speech-to-text with an on-device model. The model, the audio and the
 * result all stay on this device.
 */
class OnDeviceSpeech(context: Context) : AutoCloseable {

    /**
     * Shared between the main thread, which calls stop, and the worker loop, which polls end,
     * hence the volatile fields.
     */
    private class Recording {
        @Volatile var end = End.HOLDING
        @Volatile var capture: MicrophoneCapture? = null

        /**
         * end is written before the capture is asked to stop, so the loop sees the new outcome at
         * its next check.
         */
        fun stop(outcome: End) {
            end = outcome
            capture?.requestStop()
        }
    }

    /**
     * HOLDING keeps recording, SEND keeps the text, and DISCARD drops it and also cuts decoding
     * short.
     */
    private enum class End { HOLDING, SEND, DISCARD }

    private val appContext = context.applicationContext
    private val main = Handler(Looper.getMainLooper())
    private val worker = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // The model is one native object that can only hear one thing at a time.
    private val recognitionLock = Mutex()

    // Loaded once and kept.
    private var recognizer: OnlineRecognizer? = null

    /**
     * Results are matched against this by reference, so replacing or clearing it silences an older
     * recording's callback.
     */
    private var active: Recording? = null
    /**
     * Volatile because the init and close coroutines read it on IO threads.
     */
    @Volatile private var closed = false

    private val levels = MutableStateFlow(VoiceMeter())
    /** Microphone level, updated for every chunk read while we listen. */
    val meter: StateFlow<VoiceMeter> = levels

    init {
        // Bring the model up in the background, so whoever asks first
        // starts from a loaded model.
        worker.launch {
            recognitionLock.withLock {
                // A failure is only logged; recognize calls getRecognizer again, so the next
                // listen retries the load.
                if (!closed) runCatching { getRecognizer() }.onFailure {
                    android.util.Log.w("PrinorioSpeech", "Could not prepare on-device speech recognition", it)
                }
            }
        }
    }

    fun listen(onText: (String) -> Unit, onError: (String) -> Unit) {
        if (closed) return
        cancelListening()

        val recording = Recording()
        active = recording

        worker.launch {
            val outcome = try {
                // If an earlier recording still holds the lock, this waits; a stop meanwhile makes
                // recognize return "" at once.
                Result.success(recognitionLock.withLock { recognize(recording) })
            } catch (e: CancellationException) {
                // Rethrown so cancelling the scope in close ends the coroutine instead of
                // reporting an error.
                throw e
            } catch (e: Exception) {
                Result.failure(e)
            } catch (e: LinkageError) {
                // Covers native-library failures such as UnsatisfiedLinkError, which are not
                // Exceptions.
                Result.failure(e)
            }
            main.post {
                // The user may have pressed again while we were listening, or
                // closed the screen. A stale result must not reach the field.
                if (active !== recording) return@post
                active = null
                levels.value = VoiceMeter()

                outcome.fold(
                    onSuccess = { text ->
                        // A recording you threw away is dropped, not typed into
                        // the composer.
                        if (recording.end == End.SEND) {
                            // A sent recording that was silent comes back as "", so the user gets
                            // the retry prompt.
                            if (text.isBlank()) {
                                onError("没有听清，请再说一次。")
                            } else {
                                onText(text)
                            }
                        }
                    },
                    onFailure = {
                        android.util.Log.w("PrinorioSpeech", "On-device speech recognition failed", it)
                        onError(
                            if (it is IOException) {
                                // IOException messages are shown as they are; any other failure
                                // gets the generic start-failure message.
                                it.message.orEmpty()
                            } else {
                                "本机语音识别启动失败，请重试。"
                            },
                        )
                    },
                )
            }
        }
    }

    fun stopListening() {
        active?.let {
            // Only a HOLDING recording is promoted, so a discarded one cannot be revived; active
            // stays set so its result still arrives.
            if (it.end == End.HOLDING) it.stop(End.SEND)
        }
        levels.value = VoiceMeter()
    }

    fun cancelListening() {
        active?.stop(End.DISCARD)
        active = null
        levels.value = VoiceMeter()
    }

    /**
     * The release waits on the lock for any running recognize, and the scope is cancelled only
     * afterwards.
     */
    override fun close() {
        if (closed) return
        closed = true
        cancelListening()
        worker.launch {
            recognitionLock.withLock {
                recognizer?.release()
                recognizer = null
            }
            worker.cancel()
        }
    }

    private suspend fun recognize(recording: Recording): String {
        if (recording.end != End.HOLDING) return ""

        val ready = getRecognizer()
        // Checked again because loading the model can take a while, during which the user may
        // release.
        if (recording.end != End.HOLDING) return ""

        val stream = ready.createStream()
        try {
            var heard = false
            val rate = MicrophoneCapture.SAMPLE_RATE

            // Publishing the capture lets Recording.stop interrupt a blocking read.
            MicrophoneCapture.open(appContext).use { capture ->
                recording.capture = capture
                try {
                    // A release may have landed while capture was opening, in
                    // which case there is nothing to record.
                    if (recording.end != End.HOLDING) return@use

                    capture.start()

                    val chunk = ShortArray(MicrophoneCapture.FRAME_SAMPLES)
                    val samples = FloatArray(chunk.size)

                    while (recording.end == End.HOLDING) {
                        val read = capture.read(chunk)
                        // A zero-length read is treated as the end of input.
                        if (read == 0) break
                        if (recording.end == End.DISCARD) break

                        val level = microphoneAmplitude(chunk, read)

                        // A recording that stayed completely silent is not
                        // worth recognizing.
                        heard = heard || level > 0f

                        val now = SystemClock.elapsedRealtime()
                        main.post {
                            if (active === recording && recording.end == End.HOLDING) {
                                levels.value = VoiceMeter(true, level, now)
                            }
                        }

                        // A full chunk reuses one buffer, while a short read of, say, 100 samples
                        // gets a FloatArray(100). Scaling maps -32768 to -1.0 and 32767 to about
                        // 0.99997.
                        val input = if (read == chunk.size) samples else FloatArray(read)
                        for (i in input.indices) input[i] = chunk[i] / 32768f

                        stream.acceptWaveform(input, rate)
                        // Decoding is drained after each chunk, so the final pass has little left
                        // to do.
                        while (ready.isReady(stream) && recording.end != End.DISCARD) {
                            ready.decode(stream)
                        }
                    }
                } finally {
                    recording.capture = null
                }
            }

            // Discarded or completely silent recordings skip the final decode.
            if (recording.end != End.SEND || !heard) return ""

            // Half a second of quiet lets the model settle on the last word.
            stream.acceptWaveform(FloatArray(rate / 2), rate)
            stream.inputFinished()
            while (ready.isReady(stream) && recording.end == End.SEND) {
                ready.decode(stream)
            }

            // A cancel that arrives during the final decode still drops the text.
            if (recording.end != End.SEND) return ""
            return ready.getResult(stream).text.trim()
        } finally {
            // Runs on every path, including exceptions and early returns.
            stream.release()
        }
    }

    /**
     * Callers hold recognitionLock, so the model is built at most once. With endpointing off, an
     * utterance ends only when the user releases.
     */
    private fun getRecognizer(): OnlineRecognizer {
        return recognizer ?: OnlineRecognizer(
            assetManager = appContext.assets,
            config = OnlineRecognizerConfig(
                modelConfig = OnlineModelConfig(
                    zipformer2Ctc = OnlineZipformer2CtcModelConfig(model = "speech/model.int8.onnx"),
                    tokens = "speech/tokens.txt",
                    numThreads = 2,
                ),
                enableEndpoint = false,
            ),
        ).also { recognizer = it }
    }
}
