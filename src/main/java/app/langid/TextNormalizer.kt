/*
 * Rewrites a string according to mode. Mode 0 lower-cases standalone capitals, mode 1 replaces
 * emoticon runs with a space, and mode 2 maps typographic and full-width punctuation to ASCII and
 * turns a final comma into a full stop. Any other mode strips invisible characters through
 * TextUtils2.stripInvisible. Modes 0 and 2 allocate a StringBuilder only at the first change and
 * otherwise return the input instance.
 */
package app.langid

import java.util.function.UnaryOperator

class TextNormalizer(val mode: Int) : UnaryOperator<String> {

    override fun apply(text: String): String {
        when (mode) {
            // lower-case upper-case letters that have no ASCII letter or digit next to them
            0 -> return if (text.isEmpty()) text else {
                var result: StringBuilder? = null
                var writeFrom = 0
                var i = 0
                while (i < text.length) {
                    val cp = text.codePointAt(i)
                    val after = i + Character.charCount(cp)
                    if (Character.isLetter(cp) && Character.isUpperCase(cp) &&
                        (i <= 0 || !TextUtils2.isAsciiAlnum(text.codePointBefore(i))) &&
                        (after >= text.length || !TextUtils2.isAsciiAlnum(text.codePointAt(after)))
                    ) {
                        if (result == null) result = StringBuilder(text.length)
                        result.append(text, writeFrom, i)
                        result.appendCodePoint(Character.toLowerCase(cp))
                        writeFrom = after
                    }
                    i = after
                }
                result?.append(text, writeFrom, text.length)?.toString() ?: text
            }
            // Each run of one or more emoticon code points collapses into a single space; empty
            // input skips the regex.
            1 -> return if (text.isEmpty()) text else TextUtils2.emoticonPattern.replace(text, " ")
            2 -> {
                // normalize some unicode punctuation to ascii
                var u16base: StringBuilder? = null
                var i = 0
                var r = 0
                while (i < text.length) {
                    val cp = text.codePointAt(i)
                    val repl = when (cp) {
                        8220, 8221 -> "\""
                        8216, 8217 -> "'"
                        65288 -> "("
                        65289 -> ")"
                        12296, 12298 -> "<"
                        12297, 12299 -> ">"
                        12304, 12314 -> "["
                        12305, 12315 -> "]"
                        8212, 8213, 65293 -> "-"
                        12289, 65292 -> ","
                        65306 -> ":"
                        65307 -> ";"
                        65281 -> "!"
                        65311 -> "?"
                        12290 -> "."
                        else -> null
                    }
                    // r marks the start of input not yet copied. Each replacement first copies the
                    // gap before the code point, then appends its ASCII form.
                    if (repl != null) {
                        if (u16base == null) {
                            u16base = StringBuilder(text.length)
                        }
                        u16base.append(text, r, i)
                        u16base.append(repl)
                        r = i + Character.charCount(cp)
                    }
                    i += Character.charCount(cp)
                }
                var normText = u16base?.append(text, r, text.length)?.toString() ?: text
                var end = normText.length
                // skip trailing whitespace
                while (end > 0 && Character.isWhitespace(normText.codePointBefore(end)))
                    end -= Character.charCount(normText.codePointBefore(end))
                // a trailing comma becomes a full stop
                if (end > 0 && normText.codePointBefore(end) == ','.code)
                    normText = StringBuilder(normText).replace(end - 1, end, ".").toString()
                return normText
            }
            else -> return TextUtils2.stripInvisible(text, true) ?: ""
        }
    }
}
