/*
 * Speaks text through Android TextToSpeech, preferring Chinese voices, and passes microphone
 * listening calls through to OnDeviceSpeech. The engine starts asynchronously; a speak call made
 * before it is ready is held in queuedSpeech and started by initializeSpeechOutput, or finished at
 * once if setup fails. Each request is split into chunks with utterance ids "requestId:index", and
 * progress callbacks are posted to the main thread, where completeSpeech matches them to the
 * active request. Speech-output state is changed on the main thread, through onMain or main.post.
 */
package com.prinorio.chat

import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import java.text.BreakIterator
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class VoiceEngine(context: Context) : AutoCloseable {
    private val appContext = context.applicationContext
    private val main = Handler(Looper.getMainLooper())
    private val chinese: Locale = Locale.SIMPLIFIED_CHINESE
    private val input = OnDeviceSpeech(appContext)
    private var nextSpeechId = 0L
    private var activeSpeech: Speech? = null
    private var queuedSpeech: Speech? = null
    private var finalUtteranceId: String? = null
    private var closed = false
    private val voiceOptions = MutableStateFlow<List<VoiceOption>>(emptyList())
    private val isSpeaking = MutableStateFlow(false)
    /**
     * null while the engine is still starting, true once ready, false after setup failed or close
     * ran.
     */
    private val synthesisReady = MutableStateFlow<Boolean?>(null)
    private var defaultVoice: Voice? = null
    private var availableVoices: Map<String, Voice> = emptyMap()

    val voices: StateFlow<List<VoiceOption>> = voiceOptions
    val meter: StateFlow<VoiceMeter> = input.meter
    val speaking: StateFlow<Boolean> = isSpeaking
    val outputReady: StateFlow<Boolean?> = synthesisReady
    val inAppRecognitionAvailable: Boolean
        get() = appContext.packageManager.hasSystemFeature(
            PackageManager.FEATURE_MICROPHONE,
        )

    private val tts: TextToSpeech = TextToSpeech(appContext) { status ->
        main.post { initializeSpeechOutput(status) }
    }

    fun listen(onText: (String) -> Unit, onError: (String) -> Unit) {
        input.listen(onText, onError)
    }

    fun stopListening() {
        input.stopListening()
    }

    fun cancelListening() {
        input.cancelListening()
    }

    /**
     * Any current or queued request is dropped first, and its onFinished is not called. Blank
     * text, or an engine whose setup failed, calls onFinished at once.
     */
    fun speak(text: String, voiceId: String?, onFinished: () -> Unit = {}) = onMain {
        if (closed) return@onMain
        clearSpeech()
        if (text.isBlank() || synthesisReady.value == false) {
            onFinished()
            return@onMain
        }
        // The growing id lets completeSpeech ignore late callbacks from earlier requests.
        val speech = Speech(++nextSpeechId, text.trim(), voiceId, onFinished)
        if (synthesisReady.value == null) queuedSpeech = speech else beginSpeech(speech)
    }

    fun stopSpeaking() = onMain { clearSpeech() }

    override fun close() = onMain {
        if (closed) return@onMain
        closed = true
        input.close()
        clearSpeech()
        tts.shutdown()
        voiceOptions.value = emptyList()
        synthesisReady.value = false
    }

    private fun initializeSpeechOutput(status: Int) {
        if (closed) return
        val pending = queuedSpeech
        queuedSpeech = null
        if (status != TextToSpeech.SUCCESS) {
            synthesisReady.value = false
            pending?.onFinished?.invoke()
            return
        }
        // The Chinese language is set only when the engine reports it as at least LANG_AVAILABLE;
        // otherwise the engine keeps its current language.
        if (tts.isLanguageAvailable(chinese) >= TextToSpeech.LANG_AVAILABLE) {
            tts.language = chinese
        }
        defaultVoice = tts.voice ?: tts.defaultVoice
        val engineVoices = tts.voices ?: emptySet()
        // Voices for zh or yue are used, or else voices in the default voice's language. Sorting
        // puts offline voices first, then higher quality, so distinctBy keeps that variant of each
        // name.
        val candidates = engineVoices
            .filter { it.locale.language in setOf("zh", "yue") }
            .ifEmpty {
                engineVoices.filter {
                    it.locale.language == defaultVoice?.locale?.language
                }
            }
            .sortedWith(
                compareBy<Voice> { it.isNetworkConnectionRequired }
                    .thenByDescending { it.quality }
                    .thenBy { it.name }
                    .thenBy { it.locale.toLanguageTag() },
            )
            .distinctBy { it.name }
        availableVoices = candidates.associateBy { it.name }
        // Labels use the locale name in Chinese, an online or offline marker, and a 1-based
        // position, such as 3 for index 2.
        voiceOptions.value = candidates.mapIndexed { index, voice ->
            VoiceOption(
                id = voice.name,
                label = "${voice.locale.getDisplayName(chinese)} · " +
                    "${if (voice.isNetworkConnectionRequired) "在线" else "离线"} ${index + 1}",
            )
        }
        // The listener is set before synthesisReady becomes true, so a pending request's callbacks
        // are matched.
        tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String) = Unit

            override fun onDone(utteranceId: String) {
                main.post { completeSpeech(utteranceId, failed = false) }
            }

            override fun onError(utteranceId: String) {
                main.post { completeSpeech(utteranceId, failed = true) }
            }

            // A stop also counts as a failure. After clearSpeech, activeSpeech is already null, so
            // completeSpeech ignores it.
            override fun onStop(utteranceId: String, interrupted: Boolean) {
                main.post { completeSpeech(utteranceId, failed = true) }
            }
        })
        synthesisReady.value = true
        pending?.let(::beginSpeech)
    }

    private fun beginSpeech(request: Speech) {
        // A missing or unknown voice id falls back to defaultVoice. If setVoice reports ERROR, the
        // default voice is set again.
        val selected = request.voiceId?.let(availableVoices::get) ?: defaultVoice
        if (selected != null && tts.setVoice(selected) == TextToSpeech.ERROR) {
            defaultVoice?.let(tts::setVoice)
        }
        val chunks = speechChunks(request.text)
        activeSpeech = request
        // For example, request 7 with three chunks ends on "7:2".
        finalUtteranceId = "${request.id}:${chunks.lastIndex}"
        isSpeaking.value = true
        chunks.forEachIndexed { index, chunk ->
            val utteranceId = "${request.id}:$index"
            val queueMode = if (index == 0) {
                TextToSpeech.QUEUE_FLUSH
            } else {
                TextToSpeech.QUEUE_ADD
            }
            // If a chunk is rejected, the request is finished as failed and the remaining chunks
            // are not queued.
            if (tts.speak(chunk, queueMode, null, utteranceId) != TextToSpeech.SUCCESS) {
                completeSpeech(utteranceId, failed = true)
                return
            }
        }
    }

    private fun speechChunks(text: String): List<String> {
        val maxLength = TextToSpeech.getMaxSpeechInputLength()
        if (text.length <= maxLength) return listOf(text)
        val sentenceBoundaries = BreakIterator.getSentenceInstance(chinese).apply {
            setText(text)
        }
        val result = mutableListOf<String>()
        var start = 0
        while (start < text.length) {
            // For example, with a limit of 4000 and 9000 characters, the first cut is the last
            // sentence boundary at or before 4000. If no boundary lies after start, the cut is
            // made at 4000, or at 3999 when character 4000 is a low surrogate.
            val hardEnd = minOf(start + maxLength, text.length)
            val end = if (hardEnd == text.length) {
                hardEnd
            } else {
                // Prefer a sentence boundary; otherwise cut hard without splitting a surrogate pair.
                sentenceBoundaries.preceding(hardEnd + 1).takeIf { it > start }
                    ?: if (text[hardEnd].isLowSurrogate()) hardEnd - 1 else hardEnd
            }
            result += text.substring(start, end)
            start = end
        }
        return result
    }

    /**
     * Callbacks for other request ids are ignored, and successes count only on the final chunk, so
     * "17:0" never finishes request 7. A failure on any chunk stops the engine.
     */
    private fun completeSpeech(utteranceId: String, failed: Boolean) {
        val request = activeSpeech ?: return
        if (!utteranceId.startsWith("${request.id}:")) return
        if (!failed && utteranceId != finalUtteranceId) return
        if (failed) clearSpeech() else resetSpeechState()
        request.onFinished()
    }

    /**
     * The engine is stopped only when a request was active.
     */
    private fun clearSpeech() {
        val stopEngine = activeSpeech != null
        resetSpeechState()
        if (stopEngine) tts.stop()
    }

    /**
     * Clears state without stopping the engine, for use after the last chunk has finished
     * normally.
     */
    private fun resetSpeechState() {
        activeSpeech = null
        queuedSpeech = null
        finalUtteranceId = null
        isSpeaking.value = false
    }

    private fun onMain(action: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) action() else main.post(action)
    }

    private data class Speech(
        val id: Long,
        val text: String,
        val voiceId: String?,
        val onFinished: () -> Unit,
    )
}
