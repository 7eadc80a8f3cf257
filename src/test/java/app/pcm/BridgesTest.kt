package app.pcm

import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tts.vocalizer.VocalizerApp
import tts.vocalizer.engine.EngineBridge
import tts.vocalizer.engine.PcmSink
import tts.vocalizer.voice.VoiceEntry

/**
 * Each bridge of the running app on a pack in the layout it reads: the pack is scanned, its voice
 * listed and spoken into the project's sinks (length from the text and rate), stopped, and its
 * missing-engine and cancelled paths give the bridge's codes.
 */
@RunWith(RobolectricTestRunner::class)
class BridgesTest {
    private val app get() = ApplicationProvider.getApplicationContext<VocalizerApp>()

    private fun pack(name: String, vararg files: Pair<String, String>) = File(app.voicesDir(), name).apply {
        app.requireExecutor().submit {}.get() // the start-up scan ends before the pack is written (it would move its data into .engine meanwhile)
        for ((path, text) in files) File(this, path).apply { parentFile!!.mkdirs() }.writeText(text)
    }

    /** A staged sink that stops [bridge] once the first audio has come. */
    private class Stopping(val bridge: EngineBridge, val staged: CachingPcmSink) : PcmSink by staged {
        override fun write(pcm: ByteArray, offset: Int, length: Int) = staged.write(pcm, offset, length).also { bridge.stop() }
        override fun writeShorts(samples: ShortArray, count: Int) = staged.writeShorts(samples, count).also { bridge.stop() }
        override fun cancel() = staged.cancel()
        override fun failureCode() = staged.failureCode()
    }

    private fun staged() = CachingPcmSink(File.createTempFile("pcm", null, app.cacheDir), null, 1f) { 0L }

    /**
     * Scans [bridge] for the pack [dir]'s voice and speaks with it: 50 ms lead-in, 80 ms a character
     * at rate 100 (half at 200), 150 ms after; stop after the first audio; a cancelled sink; and a
     * voice whose pack has gone, which gives [missing].
     */
    private fun check(bridge: EngineBridge, dir: File, rate: Int, missing: Int, exact: Boolean = true) {
        val voice = bridge.scan().single { File(it.tag) == dir }
        fun say(text: String, speed: Int = 100): Int {
            bridge.setParams(speed, 100, 100)
            val sink = staged()
            assertEquals(0, bridge.synthesize(text, voice, sink))
            assertEquals(PcmFormat(rate, 1), sink.format())
            return sink.snapshotBytes()!!.size / 2
        }
        val frames = rate * 80 / 1000
        assertEquals((rate / 20 + 4 * frames + rate * 3 / 20).toDouble(), say("abcd").toDouble(), rate / 500.0)
        assertEquals(2 * frames, say("abcdef") - say("abcd"))
        val fast = say("abcdefgh", 200) - say("abcd", 200)
        if (exact) assertEquals(2 * frames, fast) else assertTrue(fast in frames * 3 / 2 until frames * 5 / 2)

        val stopped = Stopping(bridge, staged())
        assertEquals(EngineBridge.RESULT_STOPPED, bridge.synthesize("一段很长的文字".repeat(20), voice, stopped))
        assertTrue((stopped.staged.snapshotBytes()?.size ?: 0) / 2 < 20 * frames)
        bridge.setParams(100, 100, 100)
        assertEquals(EngineBridge.RESULT_STOPPED, bridge.synthesize("abcd", voice, staged().apply { cancel() }))
        val gone = voice.run { VoiceEntry(id, lang3, country3, variant, this.bridge, File(app.voicesDir(), "gone").path, model, sampleRate, priority, tier) }
        assertEquals(missing, bridge.synthesize("abcd", gone, staged()))
    }

    private fun header(voice: String, hz: Int, vararg extra: String) =
        "<?xml version=\"1.0\"?><NUANCE><HEADER><language>ENU</language><langcode>ENU</langcode><voice>$voice</voice>" +
            "<frequencyhz>$hz</frequencyhz>${extra.joinToString("")}</HEADER></NUANCE>"

    @Test
    fun cfSpeaksItsPipelinePack() {
        val dir = pack("cf-Ava", "pipeline.hdr" to header("Ava", 22050, "<BROKERSTRING>pipeline/enu/ava/22/full/text/pcm</BROKERSTRING>"), "pipeline.dat" to "data")
        check(app.bridge("cf"), dir, 22050, -1)
    }

    @Test
    fun legacySpeaksItsBrokerPack() {
        val dir = pack("legacy-Ava", "broker.hdr" to header("Ava", 22, "<COMPONENT>synth/bet3</COMPONENT>"), "data/Synth.dat" to "data")
        check(app.bridge("legacy"), dir, 22000, -2)
    }

    @Test
    fun vexSpeaksItsLegacyReleasePack() {
        // the engine cache an import builds: its headers and the ready and bridge marks
        val dir = pack("vex-Ava", "pipeline.hdr" to header("Ava", 22050, "<RELEASE>dri80</RELEASE>"), ".ready" to "1", ".bridge" to "vex")
        check(app.bridge("vex"), dir, 22050, -2)
    }

    @Test
    fun vautoSpeaksItsCompletePipelinePack() {
        val dir = pack(
            "vauto-Ava",
            "vauto_pipeline_enu_ava.hdr" to header(
                "Ava", 16000, "<voicemodel>full</voicemodel><BROKERSTRING>pipeline/ENU/Ava/16/full/text/pcm</BROKERSTRING>",
                "<COMPONENT>uselect/bet1</COMPONENT><COMPONENT>synth/bet1</COMPONENT>",
            ),
        )
        check(app.bridge("vauto"), dir, 16000, -1, exact = false)
    }
}
