package text

import tts.vocalizer.TtsService

/**
 * Spoken names of symbols by language, as the punctuation data gives them: each language's row of
 * names, keyed by code point.
 */
object SymbolNames {
    val byLanguage: Map<String, Map<Int, String>> by lazy {
        val index = TtsService.app().languageIndex()
        @Suppress("UNCHECKED_CAST")
        val rows = index.tagToIndex as Map<String, Int>
        rows.mapValues { (_, row) ->
            val names = index.loadedWordEntries.getOrNull(row) ?: emptyArray()
            index.columnByCodePoint.mapNotNull { (codePoint, column) -> names.getOrNull(column)?.let { codePoint to it } }.toMap()
        }
    }
}
