/*
 * Tests the PCM sink chain on synthetic audio. CachingPcmSink converts, spills and replays;
 * BufferedPcmSink holds back and times the stream; ResamplingPcmSink speeds it up; SegmentCache
 * evicts by size; SynthesisPcmSink feeds an Android SynthesisCallback. pcm makes the input, a
 * square wave between silences. Recorder sits at the end of a chain and keeps the bytes, format,
 * finish flag and failure code it was given.
 */
package app.pcm

import android.app.Application
import android.media.AudioFormat
import android.speech.tts.SynthesisCallback
import android.speech.tts.TextToSpeech
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tts.vocalizer.engine.PcmSink

/** Mono 16-bit PCM: [silent] zero frames, [loud] frames of a square wave, [silent] zero frames. */
fun pcm(silent: Int, loud: Int): ByteArray {
    // Silent zero frames lie on both sides of the loud ones, at 2 bytes a frame, so pcm(0, 300) is
    // 600 bytes.
    val out = ByteArray((2 * silent + loud) * 2)
    for (i in 0 until loud) {
        // A period of 50 frames swinging between +4000 and -4000, stored low byte first.
        val sample = if (i % 50 < 25) 4000 else -4000
        out[(silent + i) * 2] = sample.toByte()
        out[(silent + i) * 2 + 1] = (sample shr 8).toByte()
    }
    return out
}

/** What reaches the end of a sink chain. */
class Recorder : PcmSink {
    val bytes = ByteArrayOutputStream()
    var format: Pair<Int, Int>? = null
    var finished = false
    var failure = 0
    override fun start(sampleRate: Int, channels: Int): Int = 0.also { format = Pair(sampleRate, channels) }
    override fun write(pcm: ByteArray, offset: Int, length: Int): Int = 0.also { bytes.write(pcm, offset, length) }
    override fun writeShorts(samples: ShortArray, count: Int): Int = -1
    override fun finish() { finished = true }
    override fun fail(code: Int) { failure = code }
    override fun cancel() { failure = -100 }
    override fun isFinished() = finished || failure != 0
    override fun hasAudio() = bytes.size() > 0
}

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SinksTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun stagedBufferConvertsSpillsToDiskAndReplaysWithoutTheSilence() {
        val dir = tmp.newFolder()
        // Converts 22050 Hz mono input to 44100 Hz stereo at speed 1, with a clock fixed at 7.
        val staged = CachingPcmSink(dir, PcmFormat(44100, 2), 1f) { 7L }
        assertEquals(0, staged.start(22050, 1))
        // 600000 mono frames at 22050 Hz become 1200000 stereo frames at 44100 Hz: 4.8 MB
        val input = pcm(2205, 600_000)
        // The 8191-byte writes have an odd length, so most of them end in the middle of a sample.
        for (at in input.indices step 8191) assertEquals(0, staged.write(input, at, minOf(8191, input.size - at)))
        staged.finish()
        val spilled = dir.listFiles()!!.single { it.name.startsWith("tts-segment-") && it.name.endsWith(".pcm") }
        // The staged bytes stay within 4 MiB while the rest goes to the spill file.
        assertTrue(staged.cache.spilledBytes > 0 && staged.cache.maxStagedBytes <= 4 shl 20)
        assertEquals(PcmFormat(44100, 2), staged.format())
        assertNull("over 256 KiB is not cached", staged.snapshotBytes())
        val played = Recorder()
        assertEquals(0, CachingPcmSink.playTo(staged, played, true))
        assertEquals(Pair(44100, 2), played.format)
        val out = played.bytes.toByteArray()
        // The 2205 leading silent frames (100 ms) are dropped. Of the trailing 100 ms, which is
        // 4410 frames at 44100 Hz, 1764 remain; out.size / 4 counts stereo frames.
        assertTrue("starts audible", out[0].toInt() != 0 || out[1].toInt() != 0)
        // the tone, then 40 ms of the trailing silence
        assertEquals(1_200_000.0 + 1764, out.size / 4.0, 4.0)
        assertFalse("the spill file goes with the replay", spilled.exists())
    }

    @Test
    fun directStreamSkipsLeadingSilenceHoldsAHeadAndRefusesAnotherFormat() {
        var now = 1_000L
        val played = Recorder()
        val head = BufferedPcmSink(played, PcmFormat(22050, 1), 1000, 4096) { now }
        assertEquals(0, head.start(22050, 1))
        assertEquals(0, head.write(ByteArray(400), 0, 400))
        // The 400 zero bytes are leading silence, and the first 600 loud bytes are not yet passed
        // on.
        assertEquals(0, head.write(pcm(0, 300), 0, 600))
        assertEquals("held until the head is full", null, played.format)
        now = 2_000L
        assertEquals(0, head.write(pcm(0, 300), 0, 600))
        assertEquals(Pair(22050, 1), played.format)
        // Both loud writes, 1200 bytes, reach the recorder without the silence, while pcmBytes and
        // captured count all 1600 bytes.
        assertEquals(1200, played.bytes.size())
        assertEquals(1600L, head.pcmBytes)
        assertEquals(1_000L, head.firstPcmNanos)
        assertEquals(2_000L, head.lastPcmNanos)
        assertEquals(1600, head.captured!!.size())
        // the watchdog: 3 s for the first PCM of a warm voice, 15 s of a cold one, then 10 s a stall
        assertEquals(3_000_000_000L + now, WatchdogState(WatchdogPolicy(), false, now).deadline)
        assertEquals(15_000_000_000L + now, WatchdogState(WatchdogPolicy(), true, now).deadline)
        assertEquals(10_000_000_000L, WatchdogState(WatchdogPolicy(), true, now).stallWindowNanos)

        val other = BufferedPcmSink(Recorder(), PcmFormat(22050, 1), 1000, 0) { now }
        // A sink fixed at 22050 Hz refuses 16000 Hz with -320, refuses later writes the same way,
        // and then counts as finished.
        assertEquals(-320, other.start(16000, 1))
        assertEquals(-320, other.write(pcm(0, 10), 0, 20))
        assertTrue(other.isFinished())
    }

    @Test
    fun speedTwoHalvesWhatReachesTheCallback() {
        val played = Recorder()
        val fast = ResamplingPcmSink(played, 2f)
        val input = pcm(0, 22050)
        assertEquals(0, fast.start(22050, 1))
        assertEquals(0, fast.write(input, 0, input.size))
        fast.finish()
        // 22050 frames at speed 2 arrive as about 11025, within 441 frames.
        assertEquals(22050 / 2.0, played.bytes.size() / 2.0, 441.0)
        fast.cancel()
        assertEquals(-100, played.failure)
    }

    @Test
    fun stereoFramesSplitAcrossWritesAreJoined() {
        val input = pcm(0, 2000)
        val played = Recorder()
        for (sink in listOf(CachingPcmSink(tmp.newFolder(), PcmFormat(22050, 2), 1f) { 7L }, ResamplingPcmSink(played, 2f))) {
            assertEquals(0, sink.start(22050, 2))
            // The 3-byte writes split samples and stereo frames across calls. Each sink must join
            // them and report no failure.
            for (at in input.indices step 3) assertEquals(0, sink.write(input, at, minOf(3, input.size - at)))
            sink.finish()
            assertEquals(0, sink.failureCode())
        }
        // Only the resampler feeds played. Its 4000 bytes of input, 1000 stereo frames, arrive
        // halved as about 2000 bytes.
        assertEquals(input.size / 2.0, played.bytes.size().toDouble(), 40.0)
    }

    @Test
    fun phraseCacheEvictsTheLeastRecentlyUsedPastTwoMebibytes() {
        val cache = SegmentCache()
        fun entry() = PcmChunk(22050, ByteArray(262144 - 64) { 1 }, 1)
        for (i in 0 until 8) cache.put("k$i", entry())
        // Reading k0 under the cache's lock marks it recently used, which leaves k1 as the oldest
        // entry.
        synchronized(cache.lock) { cache.entries["k0"] }
        cache.put("k8", entry())
        assertEquals((1..8).map { "k$it" }.toSet() - "k1" + "k0", cache.entries.keys)
        // Each entry counts as 262144 bytes, its 262080 data bytes plus 64. Eight entries fill 2
        // MiB, so the ninth put evicts one.
        assertEquals(8 * 262144, cache.totalSize)
        assertEquals(1, cache.evictions)
        cache.put("big", PcmChunk(22050, ByteArray(262144), 1))
        cache.put("empty", PcmChunk(22050, ByteArray(0), 1))
        assertEquals(9, cache.puts)
        // A chunk of 262144 data bytes and an empty chunk are both refused, and puts counts only
        // the nine accepted entries.
        assertFalse("big" in cache.entries || "empty" in cache.entries)
    }

    @Test
    fun frameworkGetsChunksOfItsBufferSizeAndAndroidErrorCodes() {
        val calls = ArrayList<String>()
        fun callback() = object : SynthesisCallback {
            override fun getMaxBufferSize() = 1001
            override fun start(rate: Int, format: Int, channels: Int) = 0.also { calls += "start $rate $format $channels" }
            override fun audioAvailable(pcm: ByteArray, offset: Int, length: Int) = 0.also { calls += "audio $length" }
            override fun done() = 0.also { calls += "done" }
            override fun error() { calls += "error" }
            override fun error(code: Int) { calls += "error $code" }
            override fun hasStarted() = false
            override fun hasFinished() = false
            override fun rangeStart(marker: Int, start: Int, end: Int) {}
        }
        // No start is called. The sink starts the callback itself at 22050 Hz mono on the first
        // write.
        val sink = SynthesisPcmSink(callback())
        assertEquals(0, sink.write(pcm(0, 1250), 0, 2500))
        sink.finish()
        val bits = AudioFormat.ENCODING_PCM_16BIT
        // The callback's 1001-byte limit is rounded down to an even 1000, so 2500 bytes go out as
        // 1000, 1000 and 500.
        assertEquals(listOf("start 22050 $bits 1", "audio 1000", "audio 1000", "audio 500", "done"), calls)
        calls.clear()
        SynthesisPcmSink(callback()).fail(-320)
        // A failure before any audio still starts the callback, then reports
        // TextToSpeech.ERROR_SYNTHESIS in place of -320.
        assertEquals(listOf("start 22050 $bits 1", "error ${TextToSpeech.ERROR_SYNTHESIS}"), calls)
    }
}
