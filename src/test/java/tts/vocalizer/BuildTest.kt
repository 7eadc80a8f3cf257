/*
 * Checks resources looked up by fixed numeric ids, the number verbalizer in English and Chinese,
 * and the indexes that the voice repository builds over the voices it is given.
 */
package tts.vocalizer

import android.app.Application
import android.graphics.drawable.BitmapDrawable
import androidx.test.core.app.ApplicationProvider
import app.numwords.NumberVerbalizer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tts.vocalizer.voice.VoiceEntry
import tts.vocalizer.voice.VoiceRepository

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BuildTest {
    @Test
    fun drawableByFixedIdFromRealResources() {
        val res = ApplicationProvider.getApplicationContext<Application>().resources
        // The fixed ids must resolve in the built resources, one to the entry name ic_17 and one
        // to a bitmap of nonzero width.
        assertEquals("ic_17", res.getResourceEntryName(2131034129))
        val icon = res.getDrawable(2131034112, null) as BitmapDrawable
        assertTrue(icon.bitmap.width > 0)
    }

    @Test
    fun numbersSpelledInEnglishAndChinese() {
        assertEquals("one thousand two hundred five", NumberVerbalizer.spell(1205, false))
        // 10005 reads with 零 standing for the empty thousands, hundreds and tens places, and 15 is
        // 十五 without a leading 一.
        assertEquals("一万零五", NumberVerbalizer.spell(10005, true))
        assertEquals("十五", NumberVerbalizer.spell(15, true))
        // Years are read as two pairs of digits.
        assertEquals("nineteen eighty four", NumberVerbalizer.spellYear(1984))
        assertEquals("三点一四", NumberVerbalizer.spellDecimal("3.14", true))
    }

    @Test
    fun repositoryIndexesVoicesAndListsYiUnderChinese() {
        val repo = VoiceRepository()
        // Every voice shares country CHN, so all of them also land under zho-CHN.
        fun voice(id: String, lang: String, priority: Int) = VoiceEntry(id, lang, "CHN", "", "cf", id, null, 22050, priority, " d ")
        repo.addVoices(listOf(voice("Ting", "zho", 1), voice("Yi", "iii", 2), voice("ting", "zho", 3)))
        val s = repo.get()
        // Yi, whose language is iii, is listed under zho, insertion order is kept, and both Ting
        // and ting stay.
        assertEquals(listOf("Ting", "Yi", "ting"), s.byLanguage["zho"]!!.map { it.id })
        // byLowerId returns ting, the one added last and with the higher priority.
        assertEquals("ting", s.byLowerId["ting"]!!.id)
        repo.removeVoices(hashSetOf("Yi"))
        // Yi is gone from zho-CHN after removal, and !! fails if that group has vanished.
        assertEquals(null, repo.get().byLanguageCountry["zho-CHN"]!!.firstOrNull { it.id == "Yi" })
    }
}
