/*
 * Adapts engine PCM output to an Android SynthesisCallback. start opens the callback stream once
 * as 16-bit PCM. write splits bytes into frame-aligned pieces no larger than the callback's
 * maxBufferSize. writeShorts packs samples little-endian into a reused byte buffer and passes them
 * through write, and either write path starts the stream at 22050 Hz mono if start was never
 * called. The finished, stopped and cancelled flags are checked before each piece and end output
 * early. finish sends done and fail sends error, each at most once, and the time of the first
 * delivered piece is recorded.
 */
package app.pcm

import android.media.AudioFormat
import android.speech.tts.SynthesisCallback
import android.speech.tts.TextToSpeech
import java.nio.ByteBuffer
import java.nio.ByteOrder
import tts.vocalizer.engine.PcmSink
import app.voice.bytesPerFrame

class SynthesisPcmSink(
    private val callback: SynthesisCallback,
) : PcmSink {
    var channels = 1
        private set
    var sampleRate = 0
        private set
    /**
     * Set in start as maxBufferSize rounded down to whole frames; e.g. a limit of 4097 with 2-byte
     * frames gives 4096.
     */
    private var chunkSize = 0
    /**
     * Staging bytes for writeShorts, allocated on first use and reused by every later call.
     */
    private var buffer = ByteArray(0)
    var bytesWritten = 0L
        private set
    /**
     * Set by finish, fail(code), cancel or a rejected callback call; once true, start and both
     * write methods refuse further audio.
     */
    @Volatile
    private var finished = false
    @Volatile
    private var failureCode: Int = 0
    private var started = false
    /**
     * Set by fail() and callback failures; while true, finish returns without calling done.
     */
    @Volatile
    var stopped = false
        private set
    private var hasData = false
    /**
     * Checked between pieces in both write loops, so a cancel stops a long write before the next
     * piece.
     */
    @Volatile
    private var cancelled = false
    private val startNanos = System.nanoTime()
    private var firstAudioNanos = 0L
    private var firstAudioLogged = false

    override fun hasAudio(): Boolean = hasData

    override fun isFinished(): Boolean = finished

    override fun failureCode(): Int = failureCode

    /**
     * Milliseconds from construction to the first accepted audioAvailable, or -1 before any audio.
     */
    fun firstAudioMs(): Long = if (firstAudioNanos == 0L) -1L else (firstAudioNanos - startNanos) / 1_000_000

    /**
     * Marks the sink stopped without calling the callback, and keeps any failure code already
     * stored.
     */
    fun fail() {
        if (failureCode == 0) failureCode = TextToSpeech.ERROR
        stopped = true
    }

    override fun start(sampleRate: Int, channels: Int): Int {
        if (finished || stopped) return TextToSpeech.ERROR
        // A repeated start returns 0 only when rate and channel count match the first call.
        if (started) return if (this.sampleRate == sampleRate && this.channels == channels) 0 else TextToSpeech.ERROR
        val frame = bytesPerFrame(channels)
        if (sampleRate <= 0 || frame < 0) {
            fail()
            return TextToSpeech.ERROR
        }
        val limit = callback.maxBufferSize
        chunkSize = limit - limit % frame
        if (chunkSize <= 0) {
            fail()
            return TextToSpeech.ERROR
        }
        this.channels = channels
        this.sampleRate = sampleRate
        val rc = callback.start(sampleRate, AudioFormat.ENCODING_PCM_16BIT, channels)
        DiagnosticLog.logEvent("framework.audio_start", "rate=$sampleRate channels=$channels rc=$rc")
        // A rejected start closes the sink: stopped and finished are both set, and later starts
        // and writes return ERROR.
        if (rc == TextToSpeech.SUCCESS) started = true else {
            failureCode = rc
            stopped = true
            finished = true
        }
        return rc
    }

    override fun write(pcm: ByteArray, offset: Int, length: Int): Int {
        // The test offset > pcm.size - length avoids the int overflow that offset + length could
        // cause.
        if (finished || stopped || offset < 0 || length < 0 || offset > pcm.size - length) {
            fail()
            return TextToSpeech.ERROR
        }
        if (length == 0) return 0
        // If the stream cannot be opened, the stored start code is returned, or ERROR if none was
        // stored.
        if (!started && start(22_050, 1) != TextToSpeech.SUCCESS) return failureCode.takeIf { it != 0 } ?: TextToSpeech.ERROR
        val frame = bytesPerFrame(channels)
        if (length % frame != 0) {
            fail()
            return TextToSpeech.ERROR
        }
        var offsetInEngineBuffer = offset
        val stop = offset + length
        while (offsetInEngineBuffer < stop) {
            if (finished || stopped || cancelled) return failureCode.takeIf { it != 0 } ?: TextToSpeech.ERROR
            // Each piece is capped at chunkSize and trimmed to whole frames; e.g. 10000 bytes with
            // chunkSize 4096 go out as 4096, 4096 and 1808.
            val span = minOf(chunkSize, stop - offsetInEngineBuffer).let { it - it % frame }
            if (span <= 0) {
                fail()
                return TextToSpeech.ERROR
            }
            val rc = callback.audioAvailable(pcm, offsetInEngineBuffer, span)
            // A rejected piece closes the sink and returns the callback's code unchanged.
            if (rc != TextToSpeech.SUCCESS) {
                failureCode = rc
                stopped = true
                finished = true
                return rc
            }
            if (firstAudioNanos == 0L) firstAudioNanos = System.nanoTime()
            if (!firstAudioLogged) {
                firstAudioLogged = true
                DiagnosticLog.logEvent("framework.first_audio", "bytes=$span")
            }
            bytesWritten += span
            hasData = true
            offsetInEngineBuffer += span
        }
        return TextToSpeech.SUCCESS
    }

    override fun writeShorts(samples: ShortArray, length: Int): Int {
        if (finished || stopped || length < 0 || length > samples.size) {
            fail()
            return TextToSpeech.ERROR
        }
        if (length == 0) return 0
        if (!started && start(22_050, 1) != TextToSpeech.SUCCESS) return failureCode.takeIf { it != 0 } ?: TextToSpeech.ERROR
        if (length % channels != 0) {
            fail()
            return TextToSpeech.ERROR
        }
        if (buffer.isEmpty()) {
            // The buffer is min(chunkSize, 8192) bytes rounded down to whole frames, but never
            // less than one frame; e.g. chunkSize 4096 gives 4096 bytes, room for 2048 samples.
            val samplesPerChunk = (minOf(chunkSize, 8_192) - minOf(chunkSize, 8_192) % bytesPerFrame(channels))
                .coerceAtLeast(bytesPerFrame(channels))
            buffer = ByteArray(samplesPerChunk)
        }
        // A little-endian short view of buffer, so put writes PCM bytes straight into it; clear
        // rewinds the view for each piece.
        val sink = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        var offset = 0
        while (offset < length) {
            if (finished || stopped || cancelled) return failureCode.takeIf { it != 0 } ?: TextToSpeech.ERROR
            // Sends up to buffer.size / 2 samples per piece, trimmed to whole channel groups; e.g.
            // 5000 mono samples with a 4096-byte buffer go as 2048, 2048 and 904.
            val sampleCount = minOf(buffer.size / 2, length - offset).let { it - it % channels }
            if (sampleCount <= 0) {
                fail()
                return TextToSpeech.ERROR
            }
            sink.clear()
            sink.put(samples, offset, sampleCount)
            val bytes = write(buffer, 0, sampleCount * 2)
            // write returns SUCCESS instead of a byte count, so any other value is a failure code
            // passed back.
            if (bytes != TextToSpeech.SUCCESS) return bytes
            offset += sampleCount
        }
        return TextToSpeech.SUCCESS
    }

    override fun finish() {
        // Returns after cancel, fail or any earlier failure; otherwise finished is set first, so
        // done is sent at most once.
        if (finished || stopped) return
        finished = true
        try {
            val rc = callback.done()
            DiagnosticLog.logEvent("framework.audio_done", "bytes=$bytesWritten rc=$rc")
            if (rc != TextToSpeech.SUCCESS) {
                failureCode = rc
                stopped = true
                finished = true
            }
        } catch (_: Throwable) {
            failureCode = TextToSpeech.ERROR
            if (!cancelled) callback.error(TextToSpeech.ERROR_OUTPUT)
        }
    }

    override fun fail(code: Int) {
        // Only the first end of the sink reports; fail after finish, cancel or an earlier fail
        // does nothing.
        if (finished) return
        finished = true
        failureCode = code.takeIf { it != 0 } ?: TextToSpeech.ERROR
        DiagnosticLog.logEvent("framework.audio_error", "code=$code bytes=$bytesWritten")
        // A never-started stream is opened at 22050 Hz mono before error; a throw from start is
        // caught so error still runs.
        if (!started) {
            runCatching {
                callback.start(22_050, AudioFormat.ENCODING_PCM_16BIT, 1)
                started = true
            }
        }
        // Codes outside errorCodes reach the callback as ERROR_SYNTHESIS, while failureCode keeps
        // the code as given.
        callback.error(if (code in errorCodes) code else TextToSpeech.ERROR_SYNTHESIS)
    }

    /**
     * Only sets flags and never calls the callback; afterwards finish and fail do nothing.
     */
    override fun cancel() {
        cancelled = true
        finished = true
    }

    companion object {
        // Error codes passed on to the framework as they are; any other code is reported as ERROR_SYNTHESIS.
        private val errorCodes = setOf(
            TextToSpeech.ERROR_SYNTHESIS, TextToSpeech.ERROR_SERVICE, TextToSpeech.ERROR_OUTPUT,
            TextToSpeech.ERROR_NETWORK, TextToSpeech.ERROR_NETWORK_TIMEOUT,
            TextToSpeech.ERROR_INVALID_REQUEST, TextToSpeech.ERROR_NOT_INSTALLED_YET,
        )
    }
}
