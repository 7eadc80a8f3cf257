package app.detection

import app.dictionary.DownloadRequest
import app.dictionary.TextEdit
import app.dictionary.isChineseLanguageCode
import app.numwords.NumberVerbalizer
import app.text.TextResolver

/** The sensitive tokens found in resolver's text, in order, and the language hint for a token. */
class DetectionResult(
    val resolver: TextResolver,
    val matches: List<DownloadRequest>,
    val labels: Map<Int, String>,
    val languageHintResolver: (String) -> String,
) {
    /**
     * One edit per token: the token keeps its own text while the dictionary runs, and is finally
     * read digit by digit, in Chinese digit words where its language hint is Chinese.
     */
    fun edits(): ArrayList<TextEdit> = matches.mapIndexedTo(ArrayList()) { index, token ->
        val original = resolver.resolver.substring(token.start, token.end)
        val digits = token.canonicalValue.filter { it in '0'..'9' }
        val replacement = when {
            digits.isEmpty() -> original
            isChineseLanguageCode(languageHintResolver(token.canonicalValue)) -> NumberVerbalizer.spellDigits(digits, true)
            else -> digits.toList().joinToString(" ")
        }
        TextEdit(original, token.start, token.end, index, replacement, replacement != original)
    }
}
