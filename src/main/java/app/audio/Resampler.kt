package app.audio

import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Streaming speed changer for interleaved 16-bit PCM that keeps the pitch: [gain] is the speed,
 * so 2 plays twice as fast. The output is made of 20 ms pieces of the input taken [gain] pieces
 * apart; each piece joins the last with a 5 ms crossfade, started where within 5 ms of its place
 * the input best matches the end of the last piece. Input goes into [inBuffer] after
 * [inputCount] frames (after [reserve]) or through [submit]; [process] makes what output it can,
 * [read] drains it, and [flush] ends the stream with the rest of the input.
 */
class Resampler(val sampleRate: Int, val channels: Int) {
    var gain = 1f
    var inBuffer = ShortArray(0)
        private set
    var inputCount = 0
    private var outBuffer = ShortArray(0)
    private var outputCount = 0
    private val piece = maxOf(1, sampleRate / 50)
    private val overlap = maxOf(1, sampleRate / 200)
    private val search = overlap
    private val tail = ShortArray(overlap * channels)
    private var hasTail = false
    /** Where the next piece belongs, in frames of [inBuffer]. */
    private var position = 0.0

    /** Makes room for [frames] more input frames after [inputCount]. */
    fun reserve(frames: Int) {
        val needed = (inputCount + frames) * channels
        if (inBuffer.size < needed) inBuffer = inBuffer.copyOf(maxOf(needed, inBuffer.size * 2))
    }

    fun submit(samples: ShortArray, frames: Int) {
        reserve(frames)
        samples.copyInto(inBuffer, inputCount * channels, 0, frames * channels)
        inputCount += frames
        process()
    }

    fun process() {
        while (position.toInt() + search + piece + overlap <= inputCount) {
            val start = if (hasTail) bestStart(position.toInt()) else position.toInt()
            emit(start, piece)
            inBuffer.copyInto(tail, 0, (start + piece) * channels, (start + piece + overlap) * channels)
            hasTail = true
            position += piece * gain
            val consumed = (position.toInt() - search).coerceIn(0, inputCount)
            inBuffer.copyInto(inBuffer, 0, consumed * channels, inputCount * channels)
            inputCount -= consumed
            position -= consumed
        }
    }

    /** Ends the stream: the input left is played at the speed by cutting its end. */
    fun flush() {
        val start = minOf(position.toInt(), inputCount)
        emit(start, minOf(inputCount - start, ((inputCount - start) / gain).toInt()))
        inputCount = 0
        position = 0.0
        hasTail = false
    }

    /** Moves up to [maxFrames] output frames into [out]; returns how many. */
    fun read(out: ShortArray, maxFrames: Int): Int {
        val frames = minOf(maxFrames, outputCount)
        outBuffer.copyInto(out, 0, 0, frames * channels)
        outBuffer.copyInto(outBuffer, 0, frames * channels, outputCount * channels)
        outputCount -= frames
        return frames
    }

    /** Appends input frames start until start + frames, crossfading the first ones from the tail. */
    private fun emit(start: Int, frames: Int) {
        val needed = (outputCount + frames) * channels
        if (outBuffer.size < needed) outBuffer = outBuffer.copyOf(maxOf(needed, outBuffer.size * 2))
        for (frame in 0 until frames) {
            for (channel in 0 until channels) {
                val sample = inBuffer[(start + frame) * channels + channel].toInt()
                val fade = if (hasTail && frame < overlap) overlap - frame else 0
                val mixed = if (fade == 0) sample else (tail[frame * channels + channel] * fade + sample * (overlap - fade)) / overlap
                outBuffer[(outputCount + frame) * channels + channel] = mixed.toShort()
            }
        }
        outputCount += frames
    }

    /** The start within [search] frames of [base] whose first frames best match the tail. */
    private fun bestStart(base: Int): Int {
        var best = base
        var bestScore = score(base)
        for (start in maxOf(0, base - search)..base + search) {
            val value = score(start)
            if (value > bestScore || value == bestScore && abs(start - base) < abs(best - base)) {
                best = start
                bestScore = value
            }
        }
        return best
    }

    private fun score(start: Int): Double {
        var product = 0.0
        var energy = 0.0
        for (index in 0 until overlap * channels) {
            val sample = inBuffer[start * channels + index].toDouble()
            product += tail[index] * sample
            energy += sample * sample
        }
        return if (energy == 0.0) 0.0 else product / sqrt(energy)
    }
}
