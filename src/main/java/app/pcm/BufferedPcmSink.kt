/*
 * Wraps a PcmSink so that the downstream stream starts late. start only checks and records the
 * format. write and writeShorts drop leading all-zero frames and collect bytes in buffer. Once
 * minChunkBytes is reached, or finish is called, flushPending starts downstream and sends the
 * backlog. After that, writes go straight downstream in spans of at most 8192 bytes. Every state
 * change is made while holding monitor, with notifyAll on progress or a terminal state, so other
 * threads can wait for audio or completion.
 */
package app.pcm

import app.voice.bytesPerFrame
import app.voice.shortsToBytes
import java.io.ByteArrayOutputStream
import java.lang.System.arraycopy
import kotlin.math.abs
import kotlin.math.max
import tts.vocalizer.engine.PcmSink

/**
 * Delays starting the downstream sink until at least [minChunkBytes] of audio are buffered,
 * dropping leading silent frames first. Written PCM is optionally captured up to a size limit.
 */
class BufferedPcmSink(
    private val downstream: PcmSink,
    private val expectedFormat: PcmFormat?,
    minChunkBytes: Int,
    private val captureLimit: Int,
    private val clock: () -> Long,
) : PcmSink {
    /**
     * Clamped so that a zero or negative threshold still means the first buffered byte triggers a
     * flush.
     */
    private val minChunkBytes = max(1, minChunkBytes)
    /**
     * Sized to at least minChunkBytes so pending audio always reaches the threshold before the
     * buffer fills. For example, minChunkBytes 100 gives an 8192-byte buffer that flushes after
     * 100 bytes, while 20000 gives a 20000-byte buffer.
     */
    private val buffer = ByteArray(max(this.minChunkBytes, 8192))
    /**
     * writeShorts converts at most scratch.size / 2 samples per pass into this array.
     */
    private val scratch = ByteArray(8192)
    /**
     * Guards all state. It is public so callers can wait on it for the notifyAll calls made on
     * writes and terminal transitions.
     */
    val monitor = Object()
    /**
     * Receives every accepted byte, including silence that is later trimmed. Once its size passes
     * captureLimit it is dropped to null rather than truncated. For example, with a limit of 1000,
     * two 600-byte writes reach 1200, so the capture is discarded.
     */
    var captured: ByteArrayOutputStream? =
        if (captureLimit > 0) ByteArrayOutputStream() else null
    /**
     * Set by the first accepted start, or by the implicit 22050 Hz mono start in write. Later
     * start calls must match it.
     */
    var pendingFormat: PcmFormat? = null
        private set
    /**
     * Bytes held in buffer that have not yet been sent downstream.
     */
    private var pendingBytes = 0
    /**
     * True only after downstream.start succeeded. It decides whether write forwards directly or
     * buffers.
     */
    var started = false
        private set
    /**
     * Set once the leading-silence scan leaves bytes to buffer. It is never cleared, so only
     * silence before the first non-zero frame is dropped.
     */
    private var skippingSilence = false
    @Volatile private var cancelled = false
    @Volatile private var done = false
    @Volatile var errorCode = 0
        private set

    /**
     * Counts bytes accepted by downstream.write; hasAudio reads it.
     */
    private var bytesWritten = 0L

    /**
     * Counts every non-empty write before silence trimming, so it can exceed what reaches
     * downstream.
     */
    @Volatile var pcmBytes = 0L
        private set
    /**
     * Clock reading at the first non-empty write; zero means there has been none yet.
     */
    @Volatile var firstPcmNanos = 0L
        private set
    @Volatile var lastPcmNanos = 0L
        private set
    /**
     * High-water mark of pendingBytes.
     */
    var peakBufferedBytes = 0
        private set

    /** Forwards a span downstream in chunks of at most 8192 bytes; records the failure and returns false on error. */
    private fun writeRange(pcm: ByteArray, offset: Int, length: Int): Boolean {
        var position = offset
        val end = offset + length
        while (position < end) {
            val count = minOf(8192, end - position)
            val result = downstream.write(pcm, position, count)
            // Any nonzero downstream result becomes the sink's stored failure and marks it done,
            // so later calls return that code.
            if (result != 0) {
                errorCode = result
                done = true
                return false
            }
            bytesWritten += count
            position += count
        }
        return true
    }

    /**
     * Starts downstream with the pending format, then sends the backlog. It returns false when
     * there is no pendingFormat or on a downstream error. started is set before the backlog write.
     */
    private fun flushPending(): Boolean {
        val format = pendingFormat ?: return false
        val result = downstream.start(format.sampleRate, format.channelCount)
        if (result != 0) {
            errorCode = result
            done = true
            return false
        }
        started = true
        val count = pendingBytes
        // Cleared before writing, so a failed backlog write is never resent.
        pendingBytes = 0
        return count == 0 || writeRange(buffer, 0, count)
    }

    /**
     * Only validates and records the format; downstream.start is deferred to flushPending. A
     * repeated call with the same format returns 0, while a different format fails with -201. An
     * invalid rate or frame size also gives -201, and a mismatch with expectedFormat gives -320.
     */
    override fun start(sampleRate: Int, channels: Int): Int = synchronized(monitor) {
        if (cancelled) return@synchronized -100
        if (errorCode != 0) return@synchronized errorCode
        if (done) return@synchronized -1
        val pending = pendingFormat
        if (pending != null) {
            if (pending.sampleRate != sampleRate || pending.channelCount != channels) {
                errorCode = -201
                done = true
                monitor.notifyAll()
                return -201
            }
            return 0
        }
        if (sampleRate <= 0 || bytesPerFrame(channels) <= 0) {
            errorCode = -201
            done = true
            monitor.notifyAll()
            return -201
        }
        if (expectedFormat != null && (expectedFormat.sampleRate != sampleRate || expectedFormat.channelCount != channels)) {
            errorCode = -320
            done = true
            monitor.notifyAll()
            return -320
        }
        pendingFormat = PcmFormat(sampleRate, channels)
        return 0
    }

    override fun write(pcm: ByteArray, offset: Int, length: Int): Int = synchronized(monitor) {
        if (cancelled) return@synchronized -100
        if (errorCode != 0) return@synchronized errorCode
        if (done) return@synchronized -1
        // Written as offset > size - length to avoid overflowing offset + length. For example,
        // size 10, offset 8, length 4 fails because 8 > 6.
        if (offset < 0 || length < 0 || offset > pcm.size - length) {
            errorCode = -202
            done = true
            monitor.notifyAll()
            return@synchronized -202
        }
        if (length == 0) return@synchronized 0
        if (pendingFormat == null) {
            // Audio without a prior start is treated as 22050 Hz mono. The nested start call
            // re-enters the same monitor, and a mismatch with expectedFormat fails here.
            val result = start(22050, 1)
            if (result != 0) return@synchronized errorCode
        }
        val now = clock()
        if (firstPcmNanos == 0L) firstPcmNanos = now
        lastPcmNanos = now
        pcmBytes += length
        monitor.notifyAll()
        captured?.let {
            it.write(pcm, offset, length)
            if (it.size() > captureLimit) captured = null
        }
        val channels = pendingFormat?.channelCount ?: 1
        var position = offset
        var remaining = length
        while (remaining > 0) {
            if (started) {
                val count = minOf(8192, remaining)
                if (!writeRange(pcm, position, count)) return@synchronized errorCode
                position += count
                remaining -= count
                continue
            }
            if (!skippingSilence) {
                // Skip whole frames in which every sample is zero.
                val frameBytes = bytesPerFrame(channels)
                var nonZero = 0
                if (frameBytes > 0 && remaining > 0) {
                    // Starts at the whole-frame part of the input. For example, with a 4-byte
                    // frame and 10 bytes, it starts at 8 and scans the frames at 0 and 4. A
                    // non-zero sample at 4 drops 4 bytes. All zeros drop 8, and the 2 trailing
                    // bytes are buffered.
                    nonZero = remaining - remaining % frameBytes
                    scan@ for (position2 in 0 until nonZero step frameBytes) {
                        for (channel in 0 until channels) {
                            // Each sample is read as 16-bit little-endian: the low byte, plus the
                            // high byte shifted left by 8, sign-extended by toShort.
                            val sampleOffset = position + position2 + channel * 2
                            val low = pcm[sampleOffset].toInt() and 0xff
                            val high = pcm[sampleOffset + 1].toInt() shl 8
                            if (abs((low or high).toShort().toInt()) > 0) {
                                // nonZero now holds the number of bytes to drop, which is the
                                // offset of the first frame with a non-zero sample.
                                nonZero = position2
                                break@scan
                            }
                        }
                    }
                }
                position += nonZero
                remaining -= nonZero
                // Everything left was silence, so nothing is buffered and the scan runs again on
                // the next write.
                if (remaining == 0) return@synchronized 0
                skippingSilence = true
            }
            // Copies only what fits. Because buffer.size is at least minChunkBytes, a full buffer
            // always triggers flushPending, which empties it and switches the loop to direct
            // writes.
            val count = minOf(buffer.size - pendingBytes, remaining)
            arraycopy(pcm, position, buffer, pendingBytes, count)
            pendingBytes += count
            peakBufferedBytes = maxOf(peakBufferedBytes, pendingBytes)
            position += count
            remaining -= count
            if (pendingBytes >= minChunkBytes && !flushPending()) {
                return@synchronized errorCode
            }
        }
        0
    }

    /**
     * Converts samples through scratch in passes of scratch.size / 2 samples and feeds each pass
     * to write, which applies the same trimming, buffering and capture. A negative conversion
     * length with no stored error returns -202.
     */
    override fun writeShorts(samples: ShortArray, count: Int): Int = synchronized(monitor) {
        if (cancelled) return@synchronized -100
        if (errorCode != 0) return@synchronized errorCode
        if (done) return@synchronized -1
        if (count < 0 || count > samples.size) {
            errorCode = -202
            done = true
            monitor.notifyAll()
            return@synchronized -202
        }
        if (count == 0) return@synchronized 0
        if (pendingFormat == null) {
            val format = start(22050, 1)
            if (format != 0) return@synchronized errorCode
        }
        var offset = 0
        while (offset < count) {
            val inputCount = minOf(scratch.size / 2, count - offset)
            val length = shortsToBytes(samples, offset, inputCount, scratch)
            if (length < 0 || write(scratch, 0, length) != 0) {
                return@synchronized if (errorCode != 0) errorCode else -202
            }
            offset += inputCount
        }
        0
    }

    /**
     * A zero code is stored as -202 so the sink always reads as failed. Downstream only hears of
     * the failure if it was started. The call is ignored after cancel or an earlier error.
     */
    override fun fail(code: Int) = synchronized(monitor) {
        if (cancelled || errorCode != 0) return@synchronized
        errorCode = code.takeIf { it != 0 } ?: -202
        done = true
        if (started) downstream.fail(errorCode)
        monitor.notifyAll()
    }

    /**
     * Discards buffered audio and the capture without calling downstream.
     */
    override fun cancel() = synchronized(monitor) {
        if (cancelled) return@synchronized
        cancelled = true
        done = true
        pendingBytes = 0
        captured = null
        monitor.notifyAll()
    }

    /**
     * Flushes a backlog smaller than minChunkBytes so short audio still reaches downstream; a
     * failure there is stored in errorCode. Does nothing once done.
     */
    override fun finish() = synchronized(monitor) {
        if (cancelled || errorCode != 0 || done) return@synchronized
        done = true
        if (!started && pendingBytes > 0) flushPending()
        monitor.notifyAll()
    }

    /**
     * Buffered bytes count too, so audio still waiting below the threshold already reports true.
     */
    override fun hasAudio(): Boolean = bytesWritten > 0L || pendingBytes > 0
    override fun isFinished(): Boolean = cancelled || done || errorCode != 0
    override fun failureCode(): Int = errorCode
}
