/*
 * Builds a pack folder of header files and checks that loadVoices lists only the headers that name
 * a voice and a rate. The list comes back as Ava then Tom, although Tom's header is written first,
 * and the header with only a voice name is left out. selectVoice then picks Ava, and speak streams
 * tone samples to the AudioListener. The test records chunk sizes to check the total length and
 * the 4096 cap.
 */
package es.cylatro.vocalizertts.voices

import android.app.Application
import app.pcm.header
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class VocalizerEngineTest {
    @get:Rule val dir = TemporaryFolder()

    @Test
    fun readsThePackHeadersAndSpeaksOneTonePerCharacter() {
        val pack = dir.newFolder("cf")
        File(pack, "b.hdr").writeText(header("Tom", 16000))
        File(pack, "a.hdr").writeText(header("Ava", 22050))
        File(pack, "c.hdr").writeText("<HEADER><voice>Nobody</voice></HEADER>")
        val frames = ArrayList<Int>()
        val engine = VocalizerEngine(pack.path, object : VocalizerEngine.AudioListener {
            override fun onAudioSamples(samples: ShortArray) = frames.add(samples.size)
        })
        engine.loadVoices()
        assertEquals(listOf("Ava", "Tom"), engine.voices!!.map { it.name })
        assertTrue(engine.selectVoice(engine.voices!![0]))
        // 50 ms lead-in, 80 ms a character at rate 100, 150 ms trail-out, in pieces of <= 4096
        engine.speak("ab c")
        // At 22050 Hz: 1102 lead-in samples, four characters (the space counts) of 1764 each, then
        // 3307 trail-out, 11465 in all.
        assertEquals(22050 * 50 / 1000 + 4 * (22050 * 80 / 1000) + 22050 * 150 / 1000, frames.sum())
        assertTrue(frames.all { it <= 4096 })
        frames.clear()
        engine.setSpeechRate(200)
        engine.speak("ab c")
        // Rate 200 halves only the per-character part, to 882 samples each, which gives 7937 in
        // all.
        assertEquals(22050 * 50 / 1000 + 4 * (22050 * 80 / 1000 * 100 / 200) + 22050 * 150 / 1000, frames.sum())
    }
}
