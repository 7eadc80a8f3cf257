/*
 * Wraps another PcmSink, passing 16-bit PCM through a Resampler with a gain clamped to [1, 5] and
 * forwarding the output downstream at the rate and channel count given to start. write splits
 * input into whole frames and carries up to one incomplete frame in partialBuf between calls.
 * processChunk decodes each piece into the Resampler's input and drains the result through
 * flushResampler. writeShorts converts shorts to bytes and reuses write. State-changing calls lock
 * on this object; cancel and fail are passed to downstream, while errors recorded by setFailure
 * are not.
 */
package app.pcm

import app.audio.Resampler
import app.voice.bytesPerFrame
import app.voice.shortsToBytes
import tts.vocalizer.engine.PcmSink

/** Feeds PCM through a [Resampler] before passing it on to [downstream]. */
class ResamplingPcmSink(
    private val downstream: PcmSink,
    requestedGain: Float,
) : PcmSink {
    private var resampler: Resampler? = null

    @Volatile private var cancelled = false

    @Volatile private var failure = 0

    @Volatile private var finished = false

    /**
     * A non-finite gain becomes 1, and other values are clamped to [1, 5].
     */
    private val gain = requestedGain.takeIf { it.isFinite() }?.coerceIn(1f, 5f) ?: 1f

    /**
     * Input channel count, set by a successful start.
     */
    private var channels = 0

    private var shortBuf = ShortArray(0)

    /**
     * Bytes of an input frame split across write calls; only the first partialCount of them are
     * valid.
     */
    private val partialBuf = ByteArray(4)

    private var partialCount = 0

    /**
     * inBuf receives each chunk before decoding; outBuf stages bytes for downstream and for
     * writeShorts.
     */
    private val inBuf = ByteArray(8192)

    private val outBuf = ByteArray(8192)

    override fun isFinished(): Boolean = cancelled || finished || failure != 0

    override fun hasAudio(): Boolean = downstream.hasAudio()

    override fun start(sampleRate: Int, channels: Int): Int =
        synchronized(this) {
            if (cancelled) return -100
            if (failure != 0) return failure
            if (finished) return -1
            // Once started, further start calls succeed without checking the new rate or channels.
            if (resampler != null) return 0
            if ((sampleRate <= 0) || (bytesPerFrame(channels) <= 0)) {
                return setFailure(-201)
            }
            // Downstream must accept the format first; its error code becomes this sink's failure.
            val status = downstream.start(sampleRate, channels)
            if (status != 0) {
                failure = status
                finished = true
                return status
            }
            this.channels = channels
            resampler =
                Resampler(sampleRate, channels).apply {
                    this.gain = this@ResamplingPcmSink.gain
                }
            return 0
        }

    @Suppress("ReturnCount")
    override fun write(pcm: ByteArray, offset: Int, length: Int): Int =
        synchronized(this) {
            if (cancelled) return -100
            if (failure != 0) return failure
            if (finished) return -1
            if ((offset < 0) || (length < 0) || (offset > (pcm.size - length))) {
                return setFailure(-202)
            }
            if (length == 0) return 0
            // Writing before start implies 22050 Hz mono input.
            if ((resampler == null) && (start(22050, 1) != 0)) {
                return failure
            }

            var position = offset
            var remaining = length
            val frameBytes = bytesPerFrame(channels)
            // Completes the frame left over from the previous call before anything else is
            // processed.
            if (partialCount > 0) {
                val need = minOf(frameBytes - partialCount, remaining)
                pcm.copyInto(
                    partialBuf,
                    partialCount,
                    position,
                    position + need,
                )
                partialCount += need
                position += need
                remaining -= need
                if (partialCount == frameBytes) {
                    if (!processChunk(0, partialBuf, frameBytes)) {
                        return errorCode()
                    }
                    partialCount = 0
                }
            }
            // Whole frames only, handed on in pieces of at most 8192 bytes; for example, mono
            // input with 9 bytes left processes 8 and keeps 1.
            val aligned = remaining - (remaining % frameBytes)
            val end = position + aligned
            var cursor = position
            while (cursor < end) {
                val chunk = minOf(inBuf.size, end - cursor)
                if (!processChunk(cursor, pcm, chunk)) {
                    return errorCode()
                }
                cursor += chunk
            }
            remaining -= aligned
            if (remaining > 0) {
                pcm.copyInto(partialBuf, 0, end, end + remaining)
                partialCount = remaining
            }
            return 0
        }

    @Suppress("ReturnCount")
    override fun writeShorts(samples: ShortArray, count: Int): Int =
        synchronized(this) {
            if (cancelled) return -100
            if (failure != 0) return failure
            if (finished) return -1
            if (count < 0 || count > samples.size) {
                return setFailure(-202)
            }
            if (count == 0) return 0
            if ((resampler == null) && (start(22050, 1) != 0)) {
                return failure
            }
            var index = 0
            while (index < count) {
                // At most 4096 shorts per pass, so the bytes fit outBuf.
                val chunk = minOf(outBuf.size / 2, count - index)
                val byteCount = shortsToBytes(samples, index, chunk, outBuf)
                if ((byteCount < 0) || (write(outBuf, 0, byteCount) != 0)) {
                    return errorCode()
                }
                index += chunk
            }
            return 0
        }

    override fun finish(): Unit =
        synchronized(this) {
            if (cancelled || failure != 0 || finished) return
            // -203 means the stream ended inside a frame.
            if (partialCount != 0) {
                setFailure(-203)
                return
            }
            // Flushes and drains the Resampler so its last output reaches downstream before
            // finished is set.
            resampler?.run {
                flush()
                if (!flushResampler()) setFailure(-202)
            }
            resampler = null
            if (failure == 0) finished = true
        }

    override fun cancel(): Unit =
        synchronized(this) {
            if (cancelled) return
            cancelled = true
            finished = true
            resampler = null
            downstream.cancel()
        }

    override fun fail(code: Int): Unit =
        synchronized(this) {
            if (cancelled || failure != 0) return
            // A zero code becomes -202, and the first failure wins; the stored code is also given
            // to downstream.
            failure = code.takeIf { it != 0 } ?: -202
            finished = true
            resampler = null
            downstream.fail(failure)
        }

    override fun failureCode(): Int = failure

    private fun processChunk(
        offset: Int,
        pcm: ByteArray,
        byteCount: Int,
    ): Boolean {
        // Appends one frame-aligned chunk to the Resampler's input, runs process, then forwards
        // all available output downstream.
        val active = resampler ?: return true
        // Keep this copy ahead of flushResampler: writeShorts passes outBuf as pcm, and
        // flushResampler overwrites outBuf.
        System.arraycopy(pcm, offset, inBuf, 0, byteCount)
        val frames = byteCount / (active.channels * 2)
        active.reserve(frames)
        // New samples are appended after the inputCount frames already waiting in the Resampler's
        // input, once reserve has been called with the new frame count.
        var outputIndex = active.inputCount * active.channels
        var index = 0
        while (index + 1 < byteCount) {
            active.inBuffer[outputIndex++] =
                ((inBuf[index].toInt() and 0xff) or
                    (inBuf[index + 1].toInt() shl 8)).toShort()
            index += 2
        }
        active.inputCount += frames
        active.process()
        return flushResampler()
    }

    private fun flushResampler(): Boolean {
        val active = resampler ?: return true
        // At least one channel is assumed so the buffer size and sample count stay positive.
        val frameChannels = maxOf(1, channels)
        if (shortBuf.size < (frameChannels * 2048)) {
            shortBuf = ShortArray(frameChannels * 2048)
        }
        while (true) {
            val frames = active.read(shortBuf, 2048)
            if (frames <= 0) return true
            val samples = frames * frameChannels
            var sampleIndex = 0
            while (sampleIndex < samples) {
                val shorts = minOf(outBuf.size / 2, samples - sampleIndex)
                val byteCount = shortsToBytes(shortBuf, sampleIndex, shorts, outBuf)
                if (byteCount < 0) return false
                val status = downstream.write(outBuf, 0, byteCount)
                // A downstream error becomes this sink's failure unless one is already set, and
                // draining stops.
                if (status != 0) {
                    if (failure == 0) failure = status
                    finished = true
                    return false
                }
                sampleIndex += shorts
            }
        }
    }

    /**
     * Falls back to -202 when the failing step recorded no code.
     */
    private fun errorCode(): Int = failure.takeIf { it != 0 } ?: -202

    /**
     * Keeps the first code and returns whichever code is stored.
     */
    private fun setFailure(code: Int): Int {
        if (failure == 0) failure = code
        finished = true
        return failure
    }
}
