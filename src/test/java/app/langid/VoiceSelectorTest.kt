package app.langid

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import tts.vocalizer.voice.VoiceEntry
import tts.vocalizer.voice.VoiceRepository
import java.util.Locale

class VoiceSelectorTest {
    private val saved = Locale.getDefault()

    @After
    fun restoreLocale() = Locale.setDefault(saved)

    private fun voice(id: String, lang: String, country: String) = VoiceEntry(id, lang, country, "", "cf", id, null, 22050, 1, "")

    @Test
    fun tagsPickTheirCountryThenTheLanguageThenAStandIn() {
        val snapshot = VoiceRepository().apply {
            addVoices(listOf(voice("Daniel", "eng", "GBR"), voice("Samantha", "eng", "USA"), voice("Sin-ji", "yue", "HKG"), voice("Kiran", "urd", "IND"), voice("Asad", "urd", "PAK")))
        }.get()
        assertEquals("Samantha", VoiceSelector.selectVoice(snapshot, "en-us", null, null)?.id)
        assertEquals("Daniel", VoiceSelector.selectVoice(snapshot, "en", null, null)?.id)
        assertEquals("Daniel", VoiceSelector.selectVoice(snapshot, "eng", "AU", null)?.id)
        assertEquals("Asad", VoiceSelector.selectVoice(snapshot, "ur-PK", null, null)?.id)
        // Chinese is read by a Cantonese voice when it has none of its own; an unknown language by none.
        assertEquals("Sin-ji", VoiceSelector.selectVoice(snapshot, "zh-CN", null, null)?.id)
        assertEquals(null, VoiceSelector.selectVoice(snapshot, "fr", null, null))
        // A device locale without a language falls back to the first voice instead of recursing.
        Locale.setDefault(Locale.ROOT)
        assertEquals("Daniel", VoiceSelector.selectVoice(snapshot, "", null, null)?.id)
    }
}
