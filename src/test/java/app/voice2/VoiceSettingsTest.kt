/*
 * Checks VoiceSettings against the application context. Per-voice parameters are rounded to their
 * steps when stored and take defaults for an unknown id. A language's chosen voice is found under
 * a normalized language code and cleared when the voice is removed. System prosody and
 * auto-detection can't both be on.
 */
package app.voice2

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tts.vocalizer.voice.VoiceEntry

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class VoiceSettingsTest {
    private val settings = VoiceSettings(ApplicationProvider.getApplicationContext<Application>())

    @Test
    fun voiceParametersAreSnappedToTheirStepsAndDefaulted() {
        settings.setVoiceParams("v", TtsSettings(true, 333, 101, 80, 12))
        val stored = settings.getVoiceParams("v")
        // Rate 333 comes back as 335, pitch 101 as 102, volume 80 unchanged and speed 12 as 10.
        assertEquals(listOf(335, 102, 80, 10), listOf(stored.rate, stored.pitch, stored.volume, stored.speed))
        assertEquals(TtsSettings.DEFAULT.rate, settings.getVoiceParams("other").rate)
    }

    @Test
    fun voiceChosenForALanguageIsFoundUnderItsNormalizedCode() {
        settings.setVoiceForLanguage(VoiceEntry("zho-CHN-Lan", "zho", "CHN", "Lan", "cf", "", null, 22050, 0, null))
        // The voice was chosen for zho and is found when asking for yue.
        assertEquals("zho-CHN-Lan", settings.getVoiceForLanguage("yue"))
        settings.removeVoices(setOf("zho-CHN-Lan"))
        // Removing the voice id also clears the language's choice.
        assertEquals("", settings.getVoiceForLanguage("zho"))
    }

    @Test
    fun systemProsodyAndAutoDetectionExcludeEachOther() {
        settings.setAutoDetectEnabled(true)
        // With auto-detection on, enabling system prosody is refused unless the second argument is
        // true. The accepted call turns auto-detection off, and the default of true in getBoolean
        // makes the last check fail unless false was actually written under autolang.
        assertFalse(settings.trySetSystemProsody(true, false))
        assertTrue(settings.trySetSystemProsody(true, true))
        assertFalse(settings.isAutoDetectEnabled())
        assertFalse(settings.enginePrefs.getBoolean("autolang", true))
    }
}
