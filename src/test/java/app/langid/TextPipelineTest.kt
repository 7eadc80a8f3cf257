/*
 * Checks the text pipeline with the rule detector built from the bundled language profiles.
 * TextSegmenter splits mixed Chinese and English into labelled runs, and SentenceBreaker splits
 * sentences and cuts long ones into units. The profile loader must load every bundled profile,
 * reject malformed JSON with specific IOException messages, and drop only the languages whose
 * profiles fail.
 */
package app.langid

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import lang.util.LanguageUtils
import loaders.AssetReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import res.ResourceProvider
import textutil.annotatedTextOf
import java.io.IOException
import java.io.InputStreamReader
import app.tts.service.CancelCheck
import app.tts.service.SynthesisState

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TextPipelineTest {
    private val never = CancelCheck(SynthesisState(0, null))

    /** The rule detector as VocalizerApp.buildDetector makes it from the bundled profiles. */
    private fun ruleDetector(languages: Set<String>): LanguageDetector {
        val app = ApplicationProvider.getApplicationContext<Application>()
        return LanguageUtils.buildProfiles(languages, LanguageUtils.loadProfiles(languages, AssetReader(3, app)).rulesByLanguage.values)
    }

    @Test
    fun mixedChineseAndEnglishSplitIntoLanguageRunsAndSentenceUnits() {
        val text = "我喜欢用Python写程序。It is fun! 明天见，see you。"
        // The TimedCache clock is fixed at 0, and "zho" is passed as the fallback language.
        val segments = TextSegmenter(ruleDetector(setOf("zho", "eng")), listOf("zho", "eng"), "zho", TimedCache { 0L })
            .segment(annotatedTextOf(text), "zho", null, never)
        assertEquals(
            listOf("zho" to "我喜欢用", "eng" to "Python", "zho" to "写程序。", "eng" to "It is fun! ", "zho" to "明天见，", "eng" to "see you。"),
            segments.map { it.label to it.text },
        )
        // Each priority is the segment's start offset in the text. Starting at 0, add 4 for 我喜欢用,
        // 6 for Python, 4 for 写程序。, 11 for "It is fun! " and 4 for 明天见，, giving 4, 10, 14, 25 and
        // 29.
        assertEquals(listOf(0, 4, 10, 14, 25, 29), segments.map { it.priority })
        // Runs labelled by a language's rule are explicit; without the rules, only the script guess labels them.
        assertTrue(segments.all { it.spaceBefore })

        // Sentences end at 。 and at "! " but not at ，, and a change of script alone does not split
        // them.
        val sentences = SentenceBreaker.splitSentences(annotatedTextOf(text)).map { it.text }
        assertEquals(listOf("我喜欢用Python写程序。", "It is fun! ", "明天见，see you。"), sentences)
        // A long sentence is cut into units of about 64 code points at its last comma.
        val long = "This sentence goes on, and on, past the sixty-four code points of a unit without a stop"
        // The text is 87 code points long, and both of its commas fall within the first 31. The
        // cut follows the second comma, which leaves a first unit of 31 code points.
        assertEquals(
            listOf("This sentence goes on, and on, ", "past the sixty-four code points of a unit without a stop"),
            SentenceBreaker.splitSegments(annotatedTextOf(long)).map { it.text },
        )
    }

    @Test
    fun everyBundledProfileLoadsAndBadOnesAreRejectedAndSkipped() {
        // Every supported language must have a bundled profile that loads.
        assertEquals(LanguageDetector.supportedLanguages, ruleDetector(LanguageDetector.supportedLanguages).rulesByLanguage.keys)

        // Each test string is read as the resource for "eng".
        fun parse(json: String) = LanguageUtils.parseLanguageResource("eng", InputStreamReader(json.byteInputStream()))
        for ((json, message) in listOf(
            """{"alphabet": "a-z"} x""" to "trailing JSON",
            """{"alphabet": "a-z", }""" to "object key expected",
            """{"alphabet": "a-z""" to "unterminated string",
            """{"alphabet": "a-z", "patterns": [1e]}""" to "bad number",
            """{"name": "English"}""" to "language alphabet missing",
            """["a-z"]""" to "language resource is not an object",
        )) {
            val error = runCatching { parse(json) }.exceptionOrNull()
            // The JSON text is also the assertion's message. Each error must be an IOException
            // whose message starts with the listed prefix.
            assertTrue(json, error is IOException && error.message!!.startsWith(message))
        }
        // A profile over 2 MiB is refused before it is parsed.
        assertTrue(runCatching { parse(" ".repeat(3 shl 20)) }.exceptionOrNull() is IOException)
        // Loading skips a language whose profile is broken and keeps the others.
        val profiles = ResourceProvider { code -> (if (code == "eng") "{" else """{"alphabet": "\\p{IsHan}"}""").byteInputStream() }
        // eng's profile is the unterminated "{", and every other code gets a profile with a Han
        // alphabet, so only zho survives loading.
        val detector = LanguageUtils.loadProfiles(listOf("eng", "zho"), profiles)
        assertEquals(setOf("zho"), detector.rulesByLanguage.keys)
        assertNull(detector.rulesByLanguage["eng"])
    }
}
