/*
 * Collects synthesized 16-bit PCM into a PcmBuffer cache, converting it on the way to an optional
 * target format, and can later replay the cached audio into another PcmSink. Data enters through
 * write, or through writeShorts, which calls write. write cuts it into whole input frames.
 * writeConverted mixes channels and linearly interpolates to the output rate, writeResampled
 * applies gain through a Resampler when the gain is above 1, and writeCache appends the result to
 * the cache. The PcmSink calls that change state lock on this object and notify its monitor when
 * audio arrives or the sink ends; failure holds the status, with 0 meaning none. finish must
 * follow the last write before playTo will replay anything.
 */
package app.pcm

import app.audio.Resampler
import app.voice.bytesPerFrame
import app.voice.findFirstNonSilentOffset
import app.voice.shortsToBytes
import app.voice.trimTrailingSilence
import java.io.File
import java.io.IOException
import java.io.OutputStream
import kotlin.math.roundToInt
import tts.vocalizer.engine.PcmSink

/**
 * A null format keeps the input rate and channel count for output; clock supplies the values
 * stored in firstPcmNanos and lastPcmNanos.
 */
class CachingPcmSink(
    cacheFile: File,
    private val format: PcmFormat?,
    requestedGain: Float,
    private val clock: () -> Long,
) : PcmSink {
    /**
     * Receives every converted byte through writeCache, which updates it while holding cache.lock.
     */
    val cache = PcmBuffer(cacheFile)

    /**
     * A non-finite gain becomes 1 and other values are clamped to [1, 5], so 0.5 gives 1 and 8
     * gives 5; at or below 1.00001, writeResampled writes straight to the cache with no Resampler.
     */
    private val volumeGain = requestedGain.takeIf { it.isFinite() }?.coerceIn(1f, 5f) ?: 1f

    /**
     * Holds the start of an input frame split across write calls. It holds at most one frame,
     * which is converted as soon as it is complete.
     */
    private val tmpBytes = ByteArray(4)

    /**
     * Staging for output frames built by writeFrame; pendingBytes counts its filled prefix, which
     * goes to writeResampled when the buffer is full and at the end of each writeConverted or
     * padFrame call.
     */
    private val outBuffer = ByteArray(8192)

    /**
     * Byte staging used by writeShorts and drainResampler; each use converts at most 4096 shorts
     * into it.
     */
    private val scratchBytes = ByteArray(8192)

    /**
     * Decoded output samples handed to the Resampler; grown on demand and never shrunk.
     */
    private var shortsIn = ShortArray(0)

    /**
     * Receives Resampler output and always holds at least 2048 frames once used.
     */
    private var shortsOut = ShortArray(0)

    private var partialCount = 0

    private var inRate = 0

    private var inChannels = 0

    private var outRate = 0

    private var outChannels = 0

    /**
     * Input frames consumed by writeConverted; together with outFrames it places output frame n at
     * n / outRate seconds and input frame k at k / inRate.
     */
    private var frameIndex = 0L

    private var outFrames = 0L

    /**
     * Previous input frame after channel mixing: the left end of each interpolation and the value
     * that padFrame repeats.
     */
    private var lastLeft = 0

    private var lastRight = 0

    private var pendingBytes = 0

    private var resampler: Resampler? = null

    var hasAudio = false
        private set

    @Volatile private var cancelled = false

    @Volatile private var done = false

    /**
     * Holds the first error recorded: -201 for a bad format, -202 for bad arguments or a failed
     * write, -203 for an incomplete final frame; fail may store any nonzero code.
     */
    @Volatile private var failure = 0

    /**
     * Counts input bytes accepted by write before conversion, so it follows the engine's format
     * rather than the cached one.
     */
    @Volatile var pcmBytes = 0L

        private set

    @Volatile var firstPcmNanos = 0L

        private set

    @Volatile var lastPcmNanos = 0L

        private set

    override fun isFinished(): Boolean = cancelled || done || failure != 0

    override fun fail(code: Int): Unit =
        synchronized(this) {
            if (cancelled || failure != 0) {
                return
            }
            // A zero code would read as success, so it is stored as -202.
            failure = if (code == 0) -202 else code
            done = true
            cache.cancel()
            (this as Object).notifyAll()
        }

    override fun writeShorts(samples: ShortArray, count: Int): Int =
        synchronized(this) {
            if (cancelled) {
                return -100
            }
            // After a finish with no error, writes return -1 rather than a failure code.
            if (isFinished()) {
                return if (failure != 0) failure else -1
            }
            if (count < 0 || count > samples.size) {
                setFailure(-202)
                return -202
            }
            if (count == 0) {
                return 0
            }
            // Writing before start implies 22050 Hz mono input; write makes the same assumption.
            if ((inRate == 0) && (start(22050, 1) != 0)) {
                return failure
            }
            var index = 0
            while (index < count) {
                // Converts at most 4096 shorts (8192 bytes) per pass so each piece fits
                // scratchBytes.
                val chunk = minOf(scratchBytes.size / 2, count - index)
                val byteCount = shortsToBytes(samples, index, chunk, scratchBytes)
                if (byteCount < 0 || write(scratchBytes, 0, byteCount) != 0) {
                    return if (failure != 0) failure else -202
                }
                index += chunk
            }
            return 0
        }

    @Synchronized override fun cancel() {
        if (cancelled) {
            return
        }
        cancelled = true
        done = true
        cache.cancel()
        (this as Object).notifyAll()
    }

    override fun hasAudio(): Boolean = hasAudio

    override fun start(sampleRate: Int, channels: Int): Int =
        synchronized(this) {
            if (cancelled) return -100
            if (isFinished()) return if (failure != 0) failure else -1
            if (
                sampleRate < 1 ||
                    (bytesPerFrame(channels) < 0)
            ) {
                setFailure(-201)
                return -201
            }
            // A second start succeeds only with the same rate and channels and returns the current
            // failure code, 0 if none; a mismatch fails the sink.
            if (0 != inRate) {
                if ((inRate != sampleRate) || (inChannels != channels)) {
                    setFailure(-201)
                }
                return failure
            }
            inRate = sampleRate
            inChannels = channels
            // Output takes the requested format where one is given, otherwise the input's own
            // format, in which case writeConverted passes bytes straight to writeResampled.
            outRate = format?.sampleRate ?: sampleRate
            outChannels = format?.channelCount ?: channels
            if ((outRate < 1) || (bytesPerFrame(outChannels) < 0)) {
                setFailure(-201)
                return -201
            }
            return 0
        }

    @Synchronized
    override fun write(pcm: ByteArray, offset: Int, length: Int): Int {
        if (cancelled) {
            return -100
        }
        if (isFinished()) {
            return if (failure != 0) failure else -1
        }
        if ((offset < 0) || (length < 0) || (offset > (pcm.size - length))) {
            setFailure(-202)
            return -202
        }
        if (length == 0) {
            return 0
        }
        if ((inRate == 0) && (start(22050, 1) != 0)) {
            return failure
        }
        // Timestamps and pcmBytes are updated before conversion, and notifyAll lets a thread
        // waiting on this monitor see that audio has begun.
        val now = clock()
        if (firstPcmNanos == 0L) {
            firstPcmNanos = now
        }
        lastPcmNanos = now
        pcmBytes += length
        (this as Object).notifyAll()
        var position = offset
        var remaining = length
        val frameBytes = bytesPerFrame(inChannels)
        // Completes a frame left over from the previous call first; for example, stereo input with
        // 3 bytes pending needs 1 more byte before tmpBytes is converted.
        if (partialCount > 0) {
            val need = minOf(frameBytes - partialCount, remaining)
            pcm.copyInto(tmpBytes, partialCount, position, position + need)
            partialCount += need
            position += need
            remaining -= need
            if (partialCount == frameBytes) {
                if (!writeConverted(0, tmpBytes, frameBytes)) {
                    setFailure(-202)
                    return -202
                }
                partialCount = 0
            }
        }
        // Only whole frames are converted now: with 4-byte frames and 10 bytes left, 8 are
        // converted and 2 are kept in tmpBytes for the next call.
        val aligned = remaining - (remaining % frameBytes)
        if ((aligned > 0) && !writeConverted(position, pcm, aligned)) {
            setFailure(-202)
            return -202
        }
        position += aligned
        remaining -= aligned
        if (remaining > 0) {
            pcm.copyInto(tmpBytes, 0, position, position + remaining)
            partialCount = remaining
        }
        return 0
    }

    override fun finish(): Unit =
        synchronized(this) {
            // Repeated calls, or calls after cancel or failure, do nothing.
            if (done || cancelled || failure != 0) {
                return
            }
            // Bytes left in tmpBytes mean the stream ended mid-frame, which fails with -203 rather
            // than dropping them.
            if (partialCount != 0) {
                setFailure(-203)
                return
            }
            // padFrame first pushes the converted tail into writeResampled, then the Resampler is
            // flushed and drained, so its last samples reach the cache before done is set.
            padFrame()
            resampler?.run {
                flush()
                if (!drainResampler()) {
                    setFailure(-202)
                }
            }
            resampler = null
            if (failure == 0) {
                done = true
            }
            (this as Object).notifyAll()
        }

    override fun failureCode(): Int = failure

    /**
     * Null until start has set an output rate.
     */
    fun format(): PcmFormat? = if (outRate > 0) PcmFormat(outRate, outChannels) else null

    /**
     * Returns the cache bytes whenever the sink is not cancelled or failed and has audio, even
     * before finish; a size outside 1..262144 bytes gives null.
     */
    fun snapshotBytes(): ByteArray? {
        if (cancelled || (failure != 0) || !hasAudio) {
            return null
        }
        val cached = cache.readBytes() ?: return null
        if ((cached.size !in 1..262144)) {
            return null
        }
        return cached
    }

    fun release() = cache.cancel()

    /**
     * Keeps the first error code, but always ends the sink, cancels the cache and notifies
     * waiters.
     */
    private fun setFailure(code: Int) {
        if (failure == 0) {
            failure = code
        }
        done = true
        cache.cancel()
        (this as Object).notifyAll()
    }

    /**
     * Converts input frames to the output channel count and rate. Stereo to mono averages both
     * channels, and mono input is duplicated for stereo output. Each input frame emits every
     * output frame whose time is not after it, interpolated from the previous input frame. For
     * example, at 22050 to 44100 Hz, frame 0 emits output 0 unchanged; frame 1 emits output 1 at
     * fraction 22050/44100 = 0.5 (the midpoint) and output 2 at fraction 1 (frame 1 itself).
     */
    private fun writeConverted(offset: Int, pcm: ByteArray, byteCount: Int): Boolean {
        // Identical formats skip conversion, leaving frameIndex and outFrames at 0.
        if ((inRate == outRate) && (inChannels == outChannels)) {
            return writeResampled(offset, pcm, byteCount)
        }
        val byteEnd = offset + byteCount
        var index = offset
        while (index < byteEnd) {
            var left = readShort(pcm, index)
            var right = if (inChannels == 2) readShort(pcm, index + 2) else left
            if (outChannels == 1) {
                left = (left + right) / 2
                right = left
            }
            val sourceFrame = frameIndex++
            while ((outFrames * inRate) <= (sourceFrame * outRate)) {
                // numerator / outRate is how far this output frame lies past the previous input
                // frame, measured in input frames, from 0 to 1.
                val numerator = (outFrames * inRate) - ((sourceFrame - 1) * outRate)
                val outLeft =
                    if (sourceFrame == 0L) {
                        left
                    } else {
                        (
                            lastLeft +
                                (
                                    ((left - lastLeft).toDouble() * numerator) / outRate
                                    ).roundToInt()
                            )
                    }
                val outRight =
                    if (sourceFrame == 0L) {
                        right
                    } else {
                        (
                            lastRight +
                                (
                                    ((right - lastRight).toDouble() * numerator) / outRate
                                    ).roundToInt()
                            )
                    }
                if (!writeFrame(outLeft, outRight)) {
                    return false
                }
                outFrames++
            }
            lastLeft = left
            lastRight = right
            index += bytesPerFrame(inChannels)
        }
        // Pushes any staged output so that each call leaves outBuffer empty.
        if (pendingBytes != 0) {
            val ok = writeResampled(0, outBuffer, pendingBytes)
            pendingBytes = 0
            return ok
        }
        return true
    }

    /**
     * Appends one frame as little-endian 16-bit samples (right only for stereo output), first
     * sending a full outBuffer on to writeResampled.
     */
    private fun writeFrame(left: Int, right: Int): Boolean {
        val frameBytes = bytesPerFrame(outChannels)
        if ((pendingBytes + frameBytes) > outBuffer.size) {
            val ok = pendingBytes == 0 || writeResampled(0, outBuffer, pendingBytes)
            pendingBytes = 0
            if (!ok) {
                return false
            }
        }
        outBuffer[pendingBytes] = left.toByte()
        outBuffer[pendingBytes + 1] = (left shr 8).toByte()
        pendingBytes += 2
        if (outChannels == 2) {
            outBuffer[pendingBytes] = right.toByte()
            outBuffer[pendingBytes + 1] = (right shr 8).toByte()
            pendingBytes += 2
        }
        return true
    }

    /**
     * Adds copies of the last frame until the output length equals the input length scaled to the
     * output rate and rounded. For example, 3 frames at 22050 to 44100 Hz give a target of
     * (3*44100 + 11025) / 22050 = 6; conversion emitted 5, so one frame is added.
     */
    private fun padFrame() {
        if ((frameIndex == 0L) || ((inRate == outRate) && (inChannels == outChannels))) {
            return
        }
        val targetFrames = ((frameIndex * outRate) + (inRate / 2)) / inRate
        while (outFrames < targetFrames) {
            if (!writeFrame(lastLeft, lastRight)) {
                setFailure(-202)
                return
            }
            outFrames++
        }
        val ok = if (pendingBytes == 0) true else writeResampled(0, outBuffer, pendingBytes)
        pendingBytes = 0
        if (!ok) {
            setFailure(-202)
        }
    }

    /**
     * Sends output-format bytes to the cache, either directly or, when gain is above 1, by
     * decoding them to shorts and submitting them to a Resampler. The Resampler is created on
     * first use with the output rate, channel count and gain, and is drained after each chunk of
     * at most 2048 frames.
     */
    private fun writeResampled(offset: Int, pcm: ByteArray, byteCount: Int): Boolean {
        if (volumeGain <= 1.00001f) {
            return writeCache(offset, pcm, byteCount)
        }
        val shortCount = byteCount / 2
        if (shortsIn.size < shortCount) {
            shortsIn = ShortArray(shortCount)
        }
        for (index in 0 until shortCount) {
            shortsIn[index] = readShort(pcm, offset + (index * 2)).toShort()
        }
        val source = shortsIn
        // Counts whole output frames; an empty input returns success.
        val total = shortCount / outChannels
        if (total <= 0) {
            return true
        }
        if (volumeGain <= 1.00001f) {
            val samples = total * outChannels
            var sampleIndex = 0
            while (sampleIndex < samples) {
                val shorts = minOf(scratchBytes.size / 2, samples - sampleIndex)
                val aligned = shorts - (shorts % outChannels)
                if (aligned <= 0) {
                    return false
                }
                val byteCountPart = shortsToBytes(source, sampleIndex, aligned, scratchBytes)
                if (byteCountPart < 0 || !writeCache(0, scratchBytes, byteCountPart)) {
                    return false
                }
                sampleIndex += aligned
            }
            return true
        }
        val active = resampler ?: Resampler(outRate, outChannels).apply { gain = volumeGain }.also { resampler = it }
        if (shortsOut.size < (2048 * outChannels)) {
            shortsOut = ShortArray(2048 * outChannels)
        }
        var inputOffset = 0
        do {
            if (inputOffset >= total) {
                return true
            }
            // source and shortsIn are the same array here, because shortsIn cannot grow inside the
            // loop (frames*outChannels never exceeds shortCount); each copy moves the next chunk
            // to the front, overwriting only samples of earlier chunks.
            val frames = minOf(shortsOut.size / outChannels, total - inputOffset)
            if ((shortsIn.size < (frames * outChannels))) {
                shortsIn = ShortArray(frames * outChannels)
            }
            System.arraycopy(
                source,
                inputOffset * outChannels,
                shortsIn,
                0,
                frames * outChannels,
            )
            active.submit(shortsIn, frames)
            inputOffset += frames
        } while (drainResampler())
        return false
    }

    /**
     * Reads output in blocks of up to maxFrames until read returns 0 or less, writing each block
     * through scratchBytes in frame-aligned pieces; false means a conversion or cache write
     * failed.
     */
    private fun drainResampler(): Boolean {
        val active = resampler ?: return true
        if (shortsOut.size < (2048 * outChannels)) {
            shortsOut = ShortArray(2048 * outChannels)
        }
        val maxFrames = shortsOut.size / outChannels
        while (true) {
            val frames = active.read(shortsOut, maxFrames)
            if (frames <= 0) {
                return true
            }
            val samples = frames * outChannels
            var sampleIndex = 0
            while (sampleIndex < samples) {
                val shorts = minOf(scratchBytes.size / 2, samples - sampleIndex)
                val aligned = shorts - (shorts % outChannels)
                if (aligned <= 0) {
                    return false
                }
                val byteCountPart = shortsToBytes(shortsOut, sampleIndex, aligned, scratchBytes)
                if (byteCountPart < 0 || !writeCache(0, scratchBytes, byteCountPart)) {
                    return false
                }
                sampleIndex += aligned
            }
        }
    }

    /**
     * Appends bytes to the cache under cache.lock in frame-aligned pieces of at most 8192 bytes. A
     * remainder shorter than one frame returns false, as do a failed or closed cache and
     * out-of-range bounds; an exception marks the cache failed and closes its spill stream.
     */
    private fun writeCache(offset: Int, pcm: ByteArray, byteCount: Int): Boolean {
        val byteEnd = offset + byteCount
        val frameBytes = bytesPerFrame(outChannels)
        var position = offset
        while (position < byteEnd) {
            val chunk = minOf(8192, byteEnd - position)
            val aligned = chunk - (chunk % frameBytes)
            if (aligned <= 0) {
                return false
            }
            val written =
                synchronized(cache.lock) {
                    if (
                        !cache.failed &&
                            !cache.closed &&
                            position >= 0 &&
                            aligned >= 0 &&
                            position <= pcm.size - aligned
                    ) {
                        if (aligned == 0) {
                            true
                        } else {
                            try {
                                // Moves the buffered data to the file once memory would exceed 4 MiB.
                                if (cache.spillFile == null && cache.bytesWritten + aligned > 4194304) {
                                    cache.spillToFile()
                                }
                                val stream: OutputStream = cache.spillStream ?: cache.memory
                                stream.write(pcm, position, aligned)
                                cache.bytesWritten += aligned.toLong()
                                if (cache.spillFile == null) {
                                    // maxStagedBytes tracks the in-memory peak, while spilledBytes
                                    // counts only bytes written here once a spill file exists.
                                    cache.maxStagedBytes = maxOf(cache.maxStagedBytes, cache.memory.size())
                                } else {
                                    cache.spilledBytes += aligned.toLong()
                                }
                                true
                            } catch (e: Throwable) {
                                cache.failed = true
                                cache.closeSpill()
                                false
                            }
                        }
                    } else {
                        false
                    }
                }
            if (!written) {
                return false
            }
            position += aligned
            // Set only after bytes are stored, so a stream that cached nothing reports no audio to
            // snapshotBytes and playTo.
            hasAudio = true
        }
        return true
    }

    companion object {
        /** Starts [sink] with the cached format and writes the cached PCM to it, optionally cut at the sample limit. */
        @JvmStatic
        @Throws(IOException::class)
        fun playTo(source: CachingPcmSink, sink: PcmSink, trimSilence: Boolean): Int {
            if (source.cancelled) {
                return -100
            }
            val format = source.format() ?: return -201
            // State is read through volatile fields without the sink's lock.
            val finished = source.done
            var result = -204
            // Replays only a finished, error-free cache with audio; otherwise the result is the
            // failure code, or -204 if there is none. A failed sink start cancels the cache and
            // returns the sink's status.
            if (finished && source.failure == 0 && source.hasAudio) {
                val status = sink.start(format.sampleRate, format.channelCount)
                if (status != 0) {
                    source.cache.cancel()
                    return status
                }
                try {
                    val cached = source.cache.readBytes()
                    if (cached == null) {
                        val failure = source.failure
                        if (failure != 0) {
                            result = failure
                        }
                    } else {
                        result = 0
                        // end is either trimTrailingSilence's result or the length cut to whole
                        // frames (6 bytes of stereo become 4); begin skips leading silence, and
                        // nothing is written unless end exceeds begin.
                        val end =
                            if (trimSilence) {
                                trimTrailingSilence(format.channelCount, cached, format.sampleRate)
                            } else {
                                val length = cached.size
                                val frameBytes = bytesPerFrame(format.channelCount)
                                if (frameBytes >= 0 && length > 0) length - (length % frameBytes) else 0
                            }
                        val begin = findFirstNonSilentOffset(cached, format.channelCount)
                        if (end > begin) {
                            result = source.cache.writeTo(sink, begin.toLong(), (end - begin).toLong())
                        }
                    }
                } finally {
                    // The cache is discarded after the read whether writeTo returns or throws.
                    source.cache.discard()
                }
                return result
            }
            val failure = source.failure
            return if (failure != 0) failure else -204
        }

        /**
         * Decodes a little-endian signed 16-bit sample: bytes 0xFF, 0x7F give 32767, and 0x00,
         * 0x80 give -32768.
         */
        @JvmStatic
        fun readShort(pcm: ByteArray, offset: Int): Int =
            ((pcm[offset].toInt() and 0xff) or ((pcm[offset + 1].toInt() shl 8))).toShort().toInt()
    }
}
