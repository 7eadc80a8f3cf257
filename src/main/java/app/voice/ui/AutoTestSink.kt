package app.voice.ui

import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref
import tts.vocalizer.engine.PcmSink

/**
 * The autotest's output: it keeps no audio, only the format, the time of the first audio and the
 * byte count, and releases latch once the engine finishes or fails.
 */
class AutoTestSink(
    val sampleRate: Ref.IntRef,
    val channels: Ref.IntRef,
    val firstAudioNanos: Ref.LongRef,
    val bytes: Ref.IntRef,
    val latch: CountDownLatch,
) : PcmSink {
    @Volatile private var done = false
    private var failure = 0

    override fun start(sampleRate: Int, channels: Int): Int {
        this.sampleRate.element = sampleRate
        this.channels.element = channels
        return 0
    }

    override fun write(pcm: ByteArray, offset: Int, length: Int): Int = count(length)

    override fun writeShorts(samples: ShortArray, count: Int): Int = count(count * 2)

    private fun count(length: Int): Int {
        if (firstAudioNanos.element == 0L && length > 0) firstAudioNanos.element = System.nanoTime()
        bytes.element += length
        return 0
    }

    override fun finish() {
        done = true
        latch.countDown()
    }

    override fun fail(code: Int) {
        failure = code
        finish()
    }

    override fun isFinished(): Boolean = done

    override fun hasAudio(): Boolean = bytes.element > 0

    override fun failureCode(): Int = failure
}
