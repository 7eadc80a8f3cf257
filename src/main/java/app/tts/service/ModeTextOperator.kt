/*
 * Rewrites a string in one of three ways, chosen by mode. Mode 0 hands the text and lang to the
 * TTS service's replaceEmoji, and mode 1 runs every match of the Regex given as context through a
 * TextTransform for lang. Any other mode, including the secondary constructor's fixed 2, replaces
 * marks listed in a LanguageIndex with that language's filler or narrow string. Each branch casts
 * context, so a context whose type does not fit the mode throws ClassCastException.
 */
package app.tts.service

import app.langid.LanguageIndex
import app.langid.TextTransform
import app.langid.TextUtils2
import tts.vocalizer.TtsService
import java.util.function.UnaryOperator

class ModeTextOperator(
    val mode: Int,
    val lang: String,
    val context: Any
) : UnaryOperator<String> {

    /**
     * Fixing mode 2 here keeps context a LanguageIndex, which is the only type the default branch
     * accepts.
     */
    constructor(lang: String, context: LanguageIndex) : this(2, lang, context)

    override fun apply(input: String): String {
        return when (mode) {
            0 -> TtsService.app().replaceEmoji(input, lang)
            1 -> (context as Regex).replace(input) { TextTransform(lang, 0)(it) as CharSequence }
            else -> {
                val text = context as LanguageIndex
                val filler = text.fillerBySlot.getOrNull(text.indexOf(lang))
                val narrow = text.codepointTypeByLangTag.getOrNull(text.indexOf(lang))
                // Both strings come from lang's slot; an unknown or out-of-range slot makes
                // getOrNull return null, and the input is then returned untouched.
                if (filler == null || narrow == null) return input
                val out = StringBuilder(input.length)
                var i = 0
                while (i < input.length) {
                    val cp = input.codePointAt(i)
                    // A slash between two digits, as in 1/2.
                    val decimal = cp == '/'.code && i > 0 && Character.isDigit(input.codePointBefore(i)) &&
                            (i + 1) < input.length && Character.isDigit(input.codePointAt(i + 1))
                    // && binds tighter than ||, so a digit-slash-digit slash is always replaced,
                    // while any other code point must be in markSet, must not be a slash and must
                    // not be at a variation selector.
                    if (decimal || text.markSet.contains(cp) && cp != '/'.code && !TextUtils2.isVariationSelectorAt(i, input)) {
                        val typed = text.itemForId(cp)
                        // Only items flagged wide get filler; narrow items and code points with no
                        // item get narrow.
                        val replacement = if (typed?.isWide == true) filler else narrow
                        if (decimal) {
                            // A decimal slash consumes only itself, so "1/2" becomes "1", the
                            // replacement, then "2".
                            i += Character.charCount(cp)
                        } else {
                            // Collapse the whole run of marks into one replacement.
                            while (i < input.length) {
                                val next = input.codePointAt(i)
                                if (next == '/'.code || !text.markSet.contains(next) || TextUtils2.isVariationSelectorAt(i, input)) break
                                i += Character.charCount(next)
                            }
                        }
                        // Spaces and tabs are trimmed before the replacement and skipped after it,
                        // so for a mark X, "a X b" becomes "a", the replacement, then "b".
                        while (out.isNotEmpty() && (out.last() == ' ' || out.last() == '\t')) {
                            out.setLength(out.length - 1)
                        }
                        out.append(replacement)
                        while (i < input.length && (input[i] == ' ' || input[i] == '\t')) i++
                    } else {
                        // Unmatched code points are copied whole, and i advances two chars for a
                        // surrogate pair.
                        out.appendCodePoint(cp)
                        i += Character.charCount(cp)
                    }
                }
                out.toString()
            }
        }
    }
}
