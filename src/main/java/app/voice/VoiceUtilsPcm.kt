// The parts of VoiceUtilsKt that need neither the app nor its screens: PCM frame helpers, collection
// checks and the failed result. Both files make one class, VoiceUtilsKt.
@file:JvmName("VoiceUtilsKt")
@file:JvmMultifileClass

package app.voice

import x.I_2

/** Writes the samples as little-endian 16-bit PCM; returns the byte count or -1. */
fun shortsToBytes(samples: ShortArray?, offset: Int, count: Int, out: ByteArray?): Int {
    if (samples != null && out != null && offset >= 0 && count >= 0 && offset <= samples.size - count) {
        val byteCount = count * 2
        if (out.size >= byteCount) {
            for (k in 0 until count) {
                val sample = samples[offset + k]
                val position = k * 2
                out[position] = sample.toByte()
                out[position + 1] = (sample.toInt() ushr 8).toByte()
            }
            return byteCount
        }
    }
    return -1
}

/**
 * Returns the PCM length to keep: up to the last non-silent frame plus about
 * 40 ms of padding, or 0 when everything is silent.
 */
fun trimTrailingSilence(channels: Int, pcm: ByteArray, sampleRate: Int): Int {
    val frameSize = bytesPerFrame(channels)
    if (frameSize > 0 && pcm.size != 0) {
        val usable = pcm.size - pcm.size % frameSize
        var end = 0
        var offset = 0
        while (offset < usable) {
            if (hasNonSilentFrame(offset, pcm, channels)) {
                end = offset + frameSize
            }
            offset += frameSize
        }
        if (end == 0) {
            return 0
        }
        return Math.min(usable.toLong(), (sampleRate.toLong() * 40 + 999) / 1000 * frameSize + end).toInt()
    }
    return pcm.size
}

fun checkRangeIndexes(fromIndex: Int, toIndex: Int, size: Int) {
    if (fromIndex < 0 || toIndex > size) {
        throw IndexOutOfBoundsException("fromIndex: " + fromIndex + ", toIndex: " + toIndex + ", size: " + size)
    }
    if (fromIndex > toIndex) {
        throw IllegalArgumentException(I_2.a(fromIndex, toIndex, "fromIndex: ", " > toIndex: "))
    }
}

/** True when any channel of the 16-bit frame at [offset] is not zero. */
fun hasNonSilentFrame(offset: Int, pcm: ByteArray, channels: Int): Boolean {
    for (channel in 0 until channels) {
        val position = channel * 2 + offset
        val low = pcm[position].toInt() and 0xff
        if (Math.abs(((pcm[position + 1].toInt() shl 8) or low).toShort().toInt()) > 0) {
            return true
        }
    }
    return false
}

fun bytesPerFrame(channels: Int): Int {
    if (channels != 1 && channels != 2) {
        return -1
    }
    return channels * 2
}

fun findFirstNonSilentOffset(pcm: ByteArray, channels: Int): Int {
    val frameSize = bytesPerFrame(channels)
    if (frameSize > 0 && pcm.size != 0) {
        val usable = pcm.size - pcm.size % frameSize
        var offset = 0
        while (offset < usable) {
            if (hasNonSilentFrame(offset, pcm, channels)) {
                return offset
            }
            offset += frameSize
        }
    }
    return 0
}

/** Hash map capacity that holds [expectedSize] entries without resizing. */
fun mapCapacity(expectedSize: Int): Int {
    if (expectedSize < 0) {
        return expectedSize
    }
    if (expectedSize < 3) {
        return expectedSize + 1
    }
    if (expectedSize < 1073741824) {
        return (expectedSize / 0.75f + 1.0f).toInt()
    }
    return Int.MAX_VALUE
}

fun createFailure(exception: Throwable): t1.h_2 {
    return t1.h_2(exception)
}
