/*
 * Exercises the voice engines directly on packs written into temporary folders: the vex proxy
 * through NativeProxyRegistry, the vauto engine through VautoNative, and LegacyPackProvider's
 * header and data-file lookup. header builds a pack header, and shape reduces recorded audio to
 * its peak and zero-crossing count so that settings can be compared. Audio is captured in a
 * CachingPcmSink, which is finished before its format and bytes are read.
 */
package app.pcm

import android.app.Application
import android.speech.tts.TextToSpeech
import java.io.File
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tts.vocalizer.engine.VautoNative
import tts.vocalizer.engine.VautoPcmCallback

/** A pack header as the engines and HdrPackageParser read it. */
fun header(voice: String, hz: Int, extra: String = "") =
    "<?xml version=\"1.0\"?><NUANCE><HEADER><language>English</language><langcode>ENU</langcode>" +
        "<voice>$voice</voice><frequencyhz>$hz</frequencyhz>$extra</HEADER></NUANCE>"

/** Peak amplitude and zero crossings of 16-bit mono PCM. */
fun shape(pcm: ByteArray): Pair<Int, Int> {
    val samples = (0 until pcm.size / 2).map { CachingPcmSink.readShort(pcm, it * 2) }
    // A crossing is a sign change between neighbouring samples, with zero counted as non-negative.
    return Pair(samples.maxOf { abs(it) }, (1 until samples.size).count { (samples[it - 1] < 0) != (samples[it] < 0) })
}

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class EnginesTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun vexProxySpeaksThePackVoiceFollowingRatePitchAndVolume() {
        val pack = tmp.newFolder("vex")
        File(pack, "pipeline.hdr").writeText(header("Ava", 22050))
        // The pack path is given a trailing slash. A voice name the pack lacks then loads as -2.
        val handle = NativeProxyRegistry.createHandle(null, pack.path + "/")
        assertEquals(-2, NativeProxyRegistry.loadLanguage(handle, "eng", "USA", "Nobody"))
        assertEquals(2, NativeProxyRegistry.loadLanguage(handle, "eng", "USA", "Ava"))
        fun speak(text: String): ByteArray {
            val staged = CachingPcmSink(tmp.newFolder(), null, 1f) { 0L }
            assertEquals(0, NativeProxyRegistry.synthesizeText(handle, text, staged))
            staged.finish()
            assertEquals(PcmFormat(22050, 1), staged.format())
            return staged.snapshotBytes()!!
        }
        // 50 ms lead-in, 80 ms a character, 150 ms trail-out
        assertEquals(2 * (1102 + 4 * 1764 + 3307), speak("ab c").size)
        val normal = shape(speak("a"))
        NativeProxyRegistry.setProperty(3, 200, handle)
        NativeProxyRegistry.setProperty(4, 200, handle)
        NativeProxyRegistry.setProperty(2, 40, handle)
        // At 22050 Hz, 1102, 1764 and 3307 frames are 50, 80 and 150 ms, and "ab c" counts four
        // characters including the space. After the three settings, each character takes 882
        // frames, half as long, while the lead-in and trail-out keep their lengths.
        assertEquals(2 * (1102 + 4 * 882 + 3307), speak("ab c").size)
        val changed = shape(speak("a"))
        // The peak halves within 2, while the zero-crossing count stays within 2.
        assertEquals(normal.first / 2.0, changed.first.toDouble(), 2.0)
        assertEquals(normal.second.toDouble(), changed.second.toDouble(), 2.0)

        val stopped = CachingPcmSink(tmp.newFolder(), null, 1f) { 0L }
        stopped.cancel()
        // A sink cancelled before synthesis makes the proxy return -100.
        assertEquals(-100, NativeProxyRegistry.synthesizeText(handle, "ab", stopped))
        // a pack without voices gives no engine, and no handle no audio
        assertEquals(0L, NativeProxyRegistry.createHandle(null, tmp.newFolder().path + "/"))
        assertEquals(TextToSpeech.ERROR, NativeProxyRegistry.synthesizeText(0L, "ab", stopped))
    }

    @Test
    fun vautoBridgeSpeaksThePackVoiceThroughItsCallbackUntilCancelled() {
        val pack = tmp.newFolder("vauto")
        val hdr = File(pack, "vauto_pipeline_enu_ava.hdr").apply { writeText(header("Ava", 16000)) }
        val native = VautoNative.INSTANCE
        native.ensureLoaded()
        val handle = native.create("", pack.path, hdr.path)
        assertEquals(-2, native.select(handle, "eng", "Nobody", "", 0))
        assertEquals(0, native.select(handle, "eng", "Ava", "", 0))
        assertEquals(0, native.params(handle, 16000, 400))
        val staged = CachingPcmSink(tmp.newFolder(), null, 1f) { 0L }
        // "aé" is three UTF-8 bytes but two characters, and the length checked below counts two.
        // At 16000 Hz, 800, 1280 and 2400 frames are 50, 80 and 150 ms.
        assertEquals(0, native.speak(handle, "aé".toByteArray(), VautoPcmCallback(staged) { false }))
        staged.finish()
        assertEquals(PcmFormat(16000, 1), staged.format())
        val pcm = staged.snapshotBytes()!!
        assertEquals(2 * (800 + 2 * 1280 + 2400), pcm.size)
        assertEquals(16000.0, shape(pcm).first.toDouble(), 50.0)
        // cancelled after two pieces: the engine stops and says so
        var pieces = 0
        val cut = CachingPcmSink(tmp.newFolder(), null, 1f) { 0L }
        // The check turns true on its third call, and speak then returns 1.
        assertEquals(1, native.speak(handle, "abcdef".toByteArray(), VautoPcmCallback(cut) { ++pieces > 2 }))
        assertEquals(0, native.close(handle))
    }

    @Test
    fun legacyPackGivesItsHeadersAndFindsItsDataFiles() {
        val pack = tmp.newFolder("legacy")
        File(pack, "broker.hdr").writeText(header("Ava", 22, "<COMPONENT>synth/bet3</COMPONENT>"))
        File(pack, "data").mkdir()
        File(pack, "data/Synth.dat").writeBytes(ByteArray(10) { 1 })
        val provider = LegacyPackProvider(pack)
        assertTrue(provider.headers.contains("<COMPONENT>synth/bet3fxd</COMPONENT>"))
        // found by the name cut before "_bet", whatever its case and folder
        provider.openDataFile("synth/bet3fxd")!!.use { assertEquals(10L, it.length) }
        // A component with no matching file gives null, not an error.
        assertNull(provider.openDataFile("select/bet3"))

        // A second Synth.dat at the top level gives two files of one name, so reading headers must
        // throw IllegalStateException. The catch does not take fail's AssertionError, so the test
        // fails if no exception comes.
        File(pack, "Synth.dat").writeBytes(ByteArray(1))
        try {
            LegacyPackProvider(pack).headers
            fail("two data files of one name")
        } catch (expected: IllegalStateException) {
        }
    }
}
