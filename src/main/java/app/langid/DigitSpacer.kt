/*
 * Spaces out long digit runs: every digit run longer than minDigits gets a single space between
 * its digits. With minDigits 3, "ab12345c" becomes "ab1 2 3 4 5c", while "ab12c" is returned
 * unchanged. A StringBuilder is created only at the first run that needs spacing, and stretches up
 * to the copied index are appended in bulk.
 */
package app.langid

import java.util.function.UnaryOperator

class DigitSpacer(val minDigits: Int) : UnaryOperator<String> {

    override fun apply(text: String): String {
        // Text shorter than two characters, or a negative minDigits, comes back as the same
        // instance.
        if (text.length >= 2 && minDigits >= 0) {
            var builder: StringBuilder? = null
            var copied = 0
            var pos = 0
            while (pos < text.length) {
                val cp = text.codePointAt(pos)
                var end = pos + Character.charCount(cp)
                // A digit followed by either of the two code points that
                // TextUtils2.isVariationSelectorAt also tests does not start a run. The inner loop
                // likewise ends a run just before such a digit.
                if (!Character.isDigit(cp) || (end < text.length && text.codePointAt(end).let { it == 65039 || it == 8419 })
                ) {
                    pos = end
                    continue
                }
                var count = 1
                while (end < text.length) {
                    val ncp = text.codePointAt(end)
                    val endN = end + Character.charCount(ncp)
                    if (!Character.isDigit(ncp) || (endN < text.length && text.codePointAt(endN).let { it == 65039 || it == 8419 })
                    ) break
                    count++
                    end = endN
                }
                // A run of exactly minDigits digits is left alone; only longer runs are spaced.
                if (count > minDigits) {
                    if (builder == null) builder = StringBuilder(text.length + count)
                    builder.append(text, copied, pos)
                    var fillPos = pos
                    while (fillPos < end) {
                        val fillEnd = fillPos + Character.charCount(text.codePointAt(fillPos))
                        if (fillPos != pos) builder.append(' ')
                        builder.append(text, fillPos, fillEnd)
                        fillPos = fillEnd
                    }
                    copied = end
                }
                pos = end
            }
            // If no run was long enough, builder is still null and the input instance itself is
            // returned.
            return builder?.append(text, copied, text.length)?.toString() ?: text
        }
        return text
    }
}
