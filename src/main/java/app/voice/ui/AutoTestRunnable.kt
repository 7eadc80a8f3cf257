/*
 * Runs a voice self-test. It waits for the voice repository to load and logs each registered
 * voice. Then, for each round, it synthesizes one sample text with every selected voice through
 * that voice's bridge. It logs the return code, byte count, elapsed time, first-audio delay and
 * audio length. Each synthesis blocks on a latch handed to AutoTestSink, so the voices run one
 * after another.
 */
package app.voice.ui

import android.util.Log
import kotlin.jvm.internal.Ref
import app.voice2.TtsSettings
import tts.vocalizer.VocalizerApp
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class AutoTestRunnable(
    val text: String?,
    val startIndex: Int,
    val rounds: Int,
    val speed: Int
) : Runnable {

    override fun run() {
        val app = VocalizerApp.instance
            ?: throw IllegalStateException("VocalizerApp is not initialized")
        try {
            // The await result is ignored, so after a 10 s timeout or an interrupt the test goes
            // on with whatever voices the repo already holds.
            app.repo().loadedLatch.await(10_000L, TimeUnit.MILLISECONDS)
        } catch (interrupted: InterruptedException) {
            Thread.currentThread().interrupt()
        }
        val loaded = app.repo().get().voices
        Log.i("Vocalizer", "AUTOTEST begin, voices=${loaded.size}")
        var i = 0
        for (ve in loaded) {
            Log.i(
                "Vocalizer",
                "AUTOTEST registry[$i] id=${ve.id} bridge=${ve.bridge} quality=${ve.tier} tag=${ve.tag}"
            )
            i++
        }
        if (loaded.isEmpty()) return
        // A negative start index tests every voice, otherwise only the one at that index
        val first = if (startIndex < 0) 0 else startIndex
        // With 5 voices, start 2 gives the range 2 until 3. Start 7 gives 7 until 5, which is
        // empty, so nothing is synthesized.
        val end = if (startIndex < 0) loaded.size else minOf(startIndex + 1, loaded.size)
        repeat(rounds) { round ->
            for (vi in first until end) {
                val e = loaded[vi]
                val bytes = Ref.IntRef()
                val firstAudioNanos = Ref.LongRef()
                val sampleRate = Ref.IntRef()
                // Starts at 1 so that audioMs can still be computed as mono if the sink never sets
                // a channel count.
                val channels = Ref.IntRef().apply { element = 1 }
                val start = System.nanoTime()
                val latch = CountDownLatch(1)
                val cb = AutoTestSink(sampleRate, channels, firstAudioNanos, bytes, latch)
                val t0 = System.currentTimeMillis()
                val b = app.bridge(e.bridge)
                b.setParams(speed, TtsSettings.DEFAULT.rate, TtsSettings.DEFAULT.volume)
                val rc = b.synthesize(
                    app.replaceEmoji(
                        text ?: "你好，这是语音自测。Hello, this is the engine self test.",
                        e.lang3
                    ),
                    e,
                    cb
                )
                val ok = try {
                    latch.await(30L, TimeUnit.SECONDS)
                } catch (interrupted: InterruptedException) {
                    Thread.currentThread().interrupt()
                    false
                }
                val ms = System.currentTimeMillis() - t0
                // audioMs assumes 2 bytes per sample: 88200 bytes at 22050 Hz mono gives 88200000
                // / 44100 = 2000 ms. firstAudioMs is -1 when no first-audio time was recorded.
                Log.i(
                    "Vocalizer",
                    "AUTOTEST voice=${e.id} bridge=${e.bridge} rc=$rc bytes=${bytes.element} ms=$ms${if (ok) "" else " TIMEOUT"} round=$round rate=$speed firstAudioMs=${if (firstAudioNanos.element != 0L) (firstAudioNanos.element - start) / 1_000_000L else -1L} audioMs=${if (sampleRate.element > 0) (bytes.element * 1000L) / (sampleRate.element * 2L * channels.element) else 0L}"
                )
                // An interrupt ends the whole run here, and AUTOTEST end is not logged.
                if (Thread.currentThread().isInterrupted) return
            }
        }
        Log.i("Vocalizer", "AUTOTEST end")
    }
}
