/*
 * Gathers stateless string helpers: precompiled regexes matching runs of characters in fixed code
 * ranges or the emoticon block, predicates over code points, and a scrubber that drops invisible
 * characters. The methods walk strings by code point, so a surrogate pair counts as one character.
 * TextNormalizer uses isAsciiAlnum, emoticonPattern and stripInvisible.
 */
package app.langid

object TextUtils2 {

    @JvmField val arabicPattern = Regex("[\ufb50-\ufdff\ufe70-\ufefc]+")

    @JvmField val hangulPattern = Regex("[\u1100-\u11ff\uffa0-\uffdc]+")

    @JvmField val emoticonPattern = Regex("\\p{InEmoticons}+")

    /**
     * True only when the string has at least one non-whitespace character and no letter or digit
     * at all. Null, empty and whitespace-only input give false, while "?!" gives true.
     */
    fun isPunctuationOnly(s: String?): Boolean {
        if (s.isNullOrEmpty()) return false
        var found = false
        var i = 0
        while (i < s.length) {
            val cp = s.codePointAt(i)
            i += Character.charCount(cp)
            if (Character.isWhitespace(cp)) continue
            if (Character.isLetterOrDigit(cp)) return false
            found = true
        }
        return found
    }

    /**
     * Tests the code point after the one at pos against the same two code points DigitSpacer
     * checks. pos must be a valid index, and a code point at the very end gives false.
     */
    fun isVariationSelectorAt(pos: Int, text: String): Boolean {
        val after = pos + Character.charCount(text.codePointAt(pos))
        return after < text.length && text.codePointAt(after).let { it == 65039 || it == 8419 }
    }

    /**
     * After whitespace is trimmed from both ends, what remains must be exactly one letter code
     * point in Latin script. " é " and "x" pass, while "ab", "1" and "α" fail.
     */
    fun isSingleLatinLetter(input: String?): Boolean {
        if (input.isNullOrEmpty()) return false
        var lo = 0
        while (lo < input.length) {
            val cp = input.codePointAt(lo)
            if (!Character.isWhitespace(cp)) break
            lo += Character.charCount(cp)
        }
        var hi = input.length
        while (hi > lo) {
            val cp = input.codePointBefore(hi)
            if (!Character.isWhitespace(cp)) break
            hi -= Character.charCount(cp)
        }
        val letterPos = lo.takeIf { p ->
            p < hi && input.codePointAt(p).let { cp ->
                val after = p + Character.charCount(cp)
                after == hi && Character.isLetter(cp)
            }
        } ?: -1
        return letterPos >= 0 &&
                Character.UnicodeScript.of(input.codePointAt(letterPos)).equals(
                    Character.UnicodeScript.LATIN
                )
    }

    // Removes control and invisible format characters and turns fixed-width spaces into plain spaces.
    fun stripInvisible(text: String?, hasMarkupGlue: Boolean): String? {
        // Null or empty input comes back unchanged, and the input instance itself is returned when
        // nothing matches.
        if (text.isNullOrEmpty()) return text
        var builder: StringBuilder? = null
        var writeFrom = 0
        var i = 0
        while (i < text.length) {
            val cp = text.codePointAt(i)
            // Control codes below 9, from 14 to 27, and 127 are dropped, while 9 to 13 and 28 to
            // 31 survive. Code point 8205 is dropped only when hasMarkupGlue is true.
            val replacement: String? = when {
                cp < 9 -> ""
                cp in 14..27 -> ""
                cp == 127 -> ""
                cp == 8203 -> ""
                cp == 8204 -> ""
                cp == 8206 -> ""
                cp == 8207 -> ""
                cp == 65279 -> ""
                cp == 173 || cp == 8288 -> ""
                hasMarkupGlue && cp == 8205 -> ""
                cp == 160 || cp == 8199 || cp == 8239 -> " "
                else -> null
            }
            val after = i + Character.charCount(cp)
            if (replacement != null) {
                if (builder == null) builder = StringBuilder(text.length)
                builder.append(text, writeFrom, i)
                builder.append(replacement)
                writeFrom = after
            }
            i = after
        }
        return builder?.append(text, writeFrom, text.length)?.toString() ?: text
    }

    /**
     * Matches only the ASCII digits and the lower-case and upper-case ASCII letters; letters and
     * digits of other scripts give false.
     */
    fun isAsciiAlnum(cp: Int): Boolean =
        cp in 48..57 || cp in 97..122 || cp in 65..90
}
