/*
 * Tests the user dictionary. Rules saved by a store and read back rewrite text only for their
 * languages and voices. Rule sets and files that break its limits are refused. One-time codes and
 * phone numbers found in a text are read out digit by digit, and their spans follow the readings
 * into the rewritten text.
 */
package app.dictionary

import app.entries.EntryHolder
import app.langid.TextSpan
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import textutil.annotatedTextOf
import java.io.IOException

class UserDictionaryTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * An empty language or voice set is passed on as the "all" flag for that scope, so such a rule
     * applies to every language or voice.
     */
    private fun entry(pattern: String, replacement: String, regex: Boolean = false, languages: Set<String> = emptySet(), voices: Set<String> = emptySet()) =
        UserDictionaryEntry("", true, regex, pattern, replacement, languages.isEmpty(), languages, voices.isEmpty(), voices, 0)

    /** The text after the entries that apply to this language and voice. */
    private fun rewrite(rules: EntryHolder, text: String, language: String, voice: String) =
        applyFinalEdits(mask(annotatedTextOf(text), arrayListOf(), ArrayList(rules.rulesFor(language, voice))), emptySet()).text

    @Test
    fun scopedPlainAndRegexRulesRewriteTextAndSurviveAReload() {
        val file = folder.root.resolve("userrules.dat")
        UserDictionaryStore(file).update(
            listOf(
                entry("TTS", "语音合成"),
                entry("([0-9]+)km", "$1公里", regex = true, languages = setOf("ZHO ")),
                entry("Ting", "婷婷", voices = setOf("Ting")),
            ),
        )
        val reloaded = UserDictionaryStore(file)
        assertEquals(3, reloaded.reload().size)
        val rules = EntryHolder(reloaded.rules.get())
        // For Chinese and the voice Ting all three rules apply, and "5km" becomes "5公里" through
        // the group reference $1.
        assertEquals("语音合成跑了5公里，婷婷", rewrite(rules, "TTS跑了5km，Ting", "zho", "Ting"))
        // For English and another voice only the unscoped TTS rule applies, so "5km" and "Ting"
        // stay as they are.
        assertEquals("语音合成 ran 5km, Ting", rewrite(rules, "TTS ran 5km, Ting", "eng", "Samantha"))
    }

    @Test
    fun invalidAndOverlongDictionariesAreRefused() {
        val store = UserDictionaryStore(folder.root.resolve("userrules.dat"))
        // Update refuses each of these with IllegalArgumentException: 2001 entries, a regular
        // expression with an unclosed group, and an empty pattern.
        for (entries in listOf(List(2001) { entry("a$it", "b") }, listOf(entry("(", "x", regex = true)), listOf(entry("", "x")))) {
            assertTrue(runCatching { store.update(entries) }.exceptionOrNull() is IllegalArgumentException)
        }
        val file = folder.root.resolve("broken.dat")
        val items = List(2001) { """{"pattern": "a$it"}""" }.joinToString(",")
        // Reload refuses each of these with IOException: text that is not JSON, another format
        // name, and the right format holding 2001 entries.
        for (text in listOf("{", """{"format": "other", "version": 1}""", """{"format": "vocalizer.user-dictionary", "version": 1, "entries": [$items]}""")) {
            file.writeText(text)
            assertTrue(runCatching { UserDictionaryStore(file).reload() }.exceptionOrNull() is IOException)
        }
    }

    @Test
    fun oneTimeCodeIsMaskedAndItsSpanMapsBack() {
        // A store built without a file still takes updates, and its rules are read back through
        // rules.get().
        val store = UserDictionaryStore(null)
        store.update(listOf(entry("验证码", "动态密码")))
        val text = "【银行】您的验证码是 482913，请勿告诉他人。客服电话 13812345678"
        // Even with no dictionary entries, detection finds the six-digit code after the keyword
        // and the eleven-digit phone number.
        val found = EntryHolder(emptyList()).detect(text, { emptyList() }, { "zho" })
        assertEquals(listOf("482913", "13812345678"), found.matches.map { it.canonicalValue })
        // Codes that are denied, amounts and numbers inside links are not tokens.
        for (other in listOf("这不是验证码：482913", "验证码：退款 482913 元", "验证码见 https://x.cn/482913")) {
            assertEquals(other, emptyList<DownloadRequest>(), EntryHolder(emptyList()).detect(other, { emptyList() }, { "zho" }).matches)
        }
        // mask applies the found edits and the store's rules; applyFinalEdits then replaces the
        // guarded tokens, reading each digit as a Chinese numeral.
        val guard = mask(annotatedTextOf(text), found.edits(), ArrayList(store.rules.get()))
        val spoken = applyFinalEdits(guard, guard.tokens)
        assertEquals("【银行】您的动态密码是 四八二九一三，请勿告诉他人。客服电话 一三八一二三四五六七八", spoken.text)
        // The spans cover the digit readings where they now stand, after the longer keyword.
        val readings = listOf("四八二九一三", "一三八一二三四五六七八")
        // 动态密码 is one character longer than 验证码, and each reading is as long as its digits, so
        // both spans sit one place later than the original numbers.
        assertEquals(readings.map { TextSpan(spoken.text.indexOf(it), spoken.text.indexOf(it) + it.length) }, spoken.spans)
    }
}
