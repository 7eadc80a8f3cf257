package app.audio

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ResamplerTest {
    private val rate = 22050

    /** Streams [input] through in pieces of 1000 frames and returns the whole output. */
    private fun run(speed: Float, input: ShortArray): ShortArray {
        val resampler = Resampler(rate, 1).apply { gain = speed }
        val out = ArrayList<Short>()
        val piece = ShortArray(4096)
        fun drain() {
            while (true) {
                val frames = resampler.read(piece, piece.size)
                if (frames == 0) return
                for (i in 0 until frames) out.add(piece[i])
            }
        }
        for (at in input.indices step 1000) {
            val frames = minOf(1000, input.size - at)
            resampler.submit(input.copyOfRange(at, at + frames), frames)
            drain()
        }
        resampler.flush()
        drain()
        return out.toShortArray()
    }

    @Test
    fun speedTwoHalvesTheLengthAndKeepsThePitch() {
        val tone = ShortArray(rate) { (8000 * sin(2 * PI * 441.0 * it / rate)).toInt().toShort() }
        val fast = run(2f, tone)
        assertTrue("frames ${fast.size}", abs(fast.size - rate / 2) <= rate / 50)
        // 441 Hz crosses zero 882 times a second, at any speed
        val crossings = (1 until fast.size).count { (fast[it - 1] < 0) != (fast[it] < 0) }
        assertEquals(882.0, crossings * rate.toDouble() / fast.size, 882 * 0.03)
        // at speed 1 the pieces join where they were cut: the audio comes back unchanged
        assertEquals(tone.toList(), run(1f, tone).toList())
    }
}
