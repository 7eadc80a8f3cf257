/*
 * Adapts Android's SynthesisCallback, which the native proxy writes into, onto a PcmSink. It keeps
 * the latest failure code in lastError, which NativeProxyRegistry.synthesizeText reads after the
 * call to override the proxy's own result. done() leaves the sink open, and VexEngine finishes or
 * fails it afterwards.
 */
package app.pcm

import android.media.AudioFormat
import android.speech.tts.SynthesisCallback
import android.speech.tts.TextToSpeech
import tts.vocalizer.engine.PcmSink

internal class SynthesisCallbackAdapter(private val sink: PcmSink) : SynthesisCallback {
    @Volatile private var started = false
    @Volatile var lastError: Int = TextToSpeech.SUCCESS

    override fun getMaxBufferSize(): Int = 8192

    override fun start(sampleRateInHz: Int, audioFormat: Int, channelCount: Int): Int {
        // Only 16-bit PCM is accepted; any other encoding returns -5 without starting the sink.
        if (audioFormat != AudioFormat.ENCODING_PCM_16BIT) {
            lastError = -5
            return lastError
        }
        val result = sink.start(sampleRateInHz, channelCount)
        if (result == TextToSpeech.SUCCESS) {
            started = true
        } else {
            lastError = result
        }
        return result
    }

    override fun audioAvailable(audio: ByteArray, offset: Int, length: Int): Int {
        val result = sink.write(audio, offset, length)
        if (result != TextToSpeech.SUCCESS) lastError = result
        return result
    }

    override fun done(): Int = TextToSpeech.SUCCESS

    override fun error(errorCode: Int) {
        // A SUCCESS code is mapped to -3, so calling error() never leaves lastError at SUCCESS.
        lastError = if (errorCode == TextToSpeech.SUCCESS) -3 else errorCode
        sink.fail(lastError)
    }

    override fun error() = error(-3)

    override fun hasStarted(): Boolean = started

    override fun hasFinished(): Boolean = sink.isFinished()

    override fun rangeStart(markerInFrames: Int, start: Int, end: Int) = Unit
}
