// Stand-in for the on-device speech library com.k2fsa.sherpa.onnx, which no registry serves: only
// the members OnDeviceSpeech calls. It loads no model and recognises nothing (every result is
// empty text), so hold-to-talk runs through to an empty transcript here.
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager

data class OnlineZipformer2CtcModelConfig(val model: String = "")

data class OnlineModelConfig(
    val zipformer2Ctc: OnlineZipformer2CtcModelConfig = OnlineZipformer2CtcModelConfig(),
    val tokens: String = "",
    val numThreads: Int = 1,
)

data class OnlineRecognizerConfig(
    val modelConfig: OnlineModelConfig = OnlineModelConfig(),
    val enableEndpoint: Boolean = true,
)

class OnlineRecognizerResult(val text: String)

class OnlineStream {
    private var samples = 0
    private var finished = false

    fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
        if (!finished) this.samples += samples.size
    }

    fun inputFinished() {
        finished = true
    }

    fun release() {
        samples = 0
    }
}

class OnlineRecognizer(assetManager: AssetManager? = null, val config: OnlineRecognizerConfig) {
    fun createStream(): OnlineStream = OnlineStream()

    // No model: there is never anything to decode.
    fun isReady(stream: OnlineStream): Boolean = false

    fun decode(stream: OnlineStream) = Unit

    fun getResult(stream: OnlineStream): OnlineRecognizerResult = OnlineRecognizerResult("")

    fun release() = Unit
}
