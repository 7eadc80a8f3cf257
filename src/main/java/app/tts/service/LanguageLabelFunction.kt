/*
 * Finds a spoken label for a symbol's code point in a language. It prefers the domain dictionaries
 * for voices whose country3 is TWN, then the loaded word entries. When the label found has no
 * letter or digit, it uses fixed names.
 */
package app.tts.service

import app.langid.TextBreaks
import tts.vocalizer.TtsService

class LanguageLabelFunction(
    val service: TtsService,
) : (String, String, Int) -> String? {
    override fun invoke(language: String, voiceId: String, codePoint: Int): String? {
        val index = TtsService.app().languageIndex()
        // An unknown voiceId gives a null country3, and the null-safe equals returns false, so
        // that voice is treated as non-TWN.
        val isTaiwaneseVoice = TtsService.snapshot().byId[voiceId]?.country3
            .equals("TWN", ignoreCase = true)
        val columns = index.columnByCodePoint
        val localized = if (isTaiwaneseVoice) {
            val row = index.indexOf(language)
            val col = columns[codePoint]
            // A language missing from the index (row -1) or an unmapped code point gives null,
            // which falls through to the next lookup. If both lookups give null, the function
            // returns null.
            if (col != null && row >= 0) index.domainDictionaries[row][col] else null
        } else {
            null
        } ?: run {
            val row = index.indexOf(language)
            val col = columns[codePoint]
            if (col != null && row >= 0) index.loadedWordEntries[row][col] else null
        } ?: return null
        if (localized.none { it.isLetterOrDigit() }) {
            val languageTag = language.substringBefore('-')
            return when {
                // For example, U+00B7 in "yue-HK" gives the tag "yue". On a TWN voice that yields
                // the fixed label, and on other voices it yields the MIDDLE_DOT_LOCALES entry or
                // "middle dot".
                codePoint == 0x00B7 && isTaiwaneseVoice && languageTag in setOf("zho", "iii", "yue") -> "間隔號"
                codePoint == 0x00B7 -> TextBreaks.MIDDLE_DOT_LOCALES[languageTag] ?: "middle dot"
                languageTag == "ara" && (codePoint == 0x0023 || codePoint == 0xFF03) -> "علامة الرقم"
                else -> index.itemForId(codePoint)?.enName?.takeIf { it.any(Char::isLetterOrDigit) }
            }
        }
        return localized
    }
}
