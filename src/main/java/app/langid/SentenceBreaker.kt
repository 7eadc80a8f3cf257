/*
 * Splits an AnnotatedText into slices by scanning code points. splitSentences cuts after
 * sentence-ending punctuation, and splitSegments cuts pieces at the best break within a window of
 * 64 code points. Both ask isAbbreviationDot whether a mark is a real boundary, so dots in listed
 * abbreviations, numbers, URLs and dotted names do not end anything. Both jump over annotated
 * spans, treating a spanEndAt(i) result greater than i as the end of a span starting at i. All
 * helpers live in the companion object and keep no state.
 */
package app.langid

abstract class SentenceBreaker {

    companion object {

        /**
         * Entries are lower case and end with their dot. isAbbreviationDot lower-cases the word
         * before a dot, appends a dot and looks it up here; it also matches text against the parts
         * of multi-dot entries such as "e.g.".
         */
        val abbreviations: Set<String> = setOf(
            "mr.", "dr.", "mrs.", "ms.", "prof.", "sr.", "jr.", "st.", "vs.", "etc.",
            "e.g.", "i.e.", "fig.", "no.", "inc.", "ltd.", "co.", "corp.", "dept.", "approx."
        )

        /**
         * Walks left from pos over at most 8 ASCII letters and returns the index of the first one.
         * For "Dr." with pos 2 it returns 0; it returns pos itself when the character before is
         * not a letter.
         */
        fun findWordStart(pos: Int, text: String): Int {
            var i = pos
            var back = 0
            while (i > 0 && back < 8) {
                val c = text[i - 1]
                if (!(c in 'a'..'z' || c in 'A'..'Z')) break
                i--
                back++
            }
            return i
        }

        /**
         * Returns true when the code point at idx is not a real boundary: a separator between two
         * digits, a colon starting "://", or a dot that belongs to an abbreviation. A dot also
         * counts when it joins an ASCII letter to a following ASCII letter or digit, as in
         * "site.com" or "v.2".
         */
        fun isAbbreviationDot(text: String, idx: Int, cp: Int): Boolean {
            if (isDigitSeparator(text, idx, cp)) return true
            if (cp == ':'.code && idx + 2 < text.length && text[idx + 1] == '/' && text[idx + 2] == '/') return true
            if (cp == '.'.code) {
                // A dot preceded by another dot, as in an ellipsis, skips the word lookups and
                // only reaches the letter-joining test below.
                if (idx > 0 && text[idx - 1] != '.') {
                    val ws = findWordStart(idx, text)
                    if (ws != idx) {
                        val lower = text.substring(ws, idx).lowercase()
                        val candidate = "$lower."
                        if (candidate in abbreviations) return true
                        // At the second dot of "i.e.", the word is "e" and the character before it
                        // is a dot, so "i.e" plus a dot is looked up as well. The ws - 1 > 0 test
                        // needs at least one character before that inner dot.
                        if (ws - 1 > 0 && text[ws - 1] == '.') {
                            val ws2 = findWordStart(ws - 1, text)
                            if (ws2 < ws - 1) {
                                val prev2 = text.substring(ws2, idx).lowercase()
                                if ("$prev2." in abbreviations) return true
                            }
                        }
                        // Matches the first dot of a multi-dot entry. At "e." the entry "e.g."
                        // leaves the tail "g.", so the dot counts only when "g." follows it
                        // directly.
                        for (abbr in abbreviations) {
                            if (abbr != candidate && abbr.startsWith(candidate)) {
                                val tail = abbr.substring(candidate.length)
                                if (text.startsWith(tail, idx + 1)) return true
                            }
                        }
                    }
                }
                // A dot right after an ASCII letter, with an ASCII letter or digit right after it,
                // stays inside the word. A dot at the end of the text never matches here.
                if (idx > 0) {
                    var ls = idx
                    while (ls > 0 && text[ls - 1].let { (it in 'a'..'z') || (it in 'A'..'Z') }) ls--
                    if (ls != idx && idx + 1 < text.length) {
                        val next = text.codePointAt(idx + 1)
                        if (next < 128 && Character.isLetterOrDigit(next)) return true
                    }
                }
            }
            return false
        }

        /**
         * True when cp is '.', ',', ':', '/', ';' or one of three further listed code points, with
         * a digit on both sides, as in "3.5", "12:30" or "1/2". A separator at the start or end of
         * the text never counts.
         */
        fun isDigitSeparator(text: String, idx: Int, cp: Int): Boolean {
            if (!(cp == '.'.code || cp == ','.code || cp == ':'.code || cp == '/'.code ||
                    cp == ';'.code || cp == 65292 || cp == 65306 || cp == 65294)) return false
            val nextIdx = idx + Character.charCount(cp)
            return idx > 0 && nextIdx < text.length &&
                    Character.isDigit(text.codePointBefore(idx)) &&
                    Character.isDigit(text.codePointAt(nextIdx))
        }

        /**
         * These closing quotes and brackets are carried along after a sentence end, so they stay
         * with the sentence they close.
         */
        fun isClosingBracketOrQuote(cp: Int): Boolean =
            cp == '"'.code || cp == '\''.code || cp == ')'.code || cp == ']'.code ||
                    cp == '}'.code || cp == 12297 || cp == 12299 || cp == 12301 ||
                    cp == 12303 || cp == 12305 || cp == 8217 || cp == 8221

        /**
         * A semicolon counts as a sentence end, so splitting also cuts after ';' unless
         * isDigitSeparator finds digits on both sides.
         */
        fun isSentenceEnd(cp: Int): Boolean =
            cp == '.'.code || cp == '!'.code || cp == '?'.code || cp == ';'.code ||
                    cp == 2404 || cp == 2405 || cp == 12290 || cp == 65281 || cp == 65311 || cp == 65307

        /**
         * Scans from segStart and, at each sentence end that isAbbreviationDot does not rule out,
         * closes the segment unless it holds only filler. The slice ranges cover the text in order
         * without gaps. For "Hi. Bye." the dot at 2 closes "Hi. " with its trailing space, and the
         * dot at 7 closes "Bye.".
         */
        fun splitSentences(
            text: AnnotatedText
        ): List<AnnotatedText> {
            val str = text.text
            if (str.length == 0) return emptyList()
            val segments = ArrayList<AnnotatedText>()
            var segStart = 0
            var i = 0
            scan@ while (true) {
                segStart = i
                while (i < str.length) {
                    val span = text.spanEndAt(i)
                    if (span > i) {
                        // skip over annotated spans
                        i = span
                        continue
                    }
                    val cp = str.codePointAt(i)
                    val next = i + Character.charCount(cp)
                    if (isSentenceEnd(cp) && !isAbbreviationDot(str, i, cp)) {
                        // split only once the segment holds more than whitespace and punctuation
                        var p = segStart
                        // Looks for real content between segStart and i, skipping whitespace, line
                        // separators, sentence ends, colons, commas and closing quotes. A span
                        // start or any other character triggers the split. If only filler is
                        // found, the loop ends without a split and the mark stays in the current
                        // segment, so a leading "..." is not its own sentence.
                        while (p < i) {
                            if (text.spanEndAt(p) <= p) {
                                val c = str.codePointAt(p)
                                if (Character.isWhitespace(c) || c == 10 || c == 13 || c == 8232 || c == 8233 ||
                                    isSentenceEnd(c) || c == ':'.code || c == ','.code || c == 12289 || c == 65292 ||
                                    c == 65306 || isClosingBracketOrQuote(c)
                                ) {
                                    p += Character.charCount(c)
                                    continue
                                }
                            }
                            // group consecutive punctuation and grab trailing quote/bracket and whitespace
                            i = next
                            while (i < str.length && text.spanEndAt(i) < 0) {
                                val fin = str.codePointAt(i)
                                if (isSentenceEnd(fin) || isClosingBracketOrQuote(fin) || Character.isWhitespace(fin))
                                    i += Character.charCount(fin)
                                else break
                            }
                            segments.add(text.slice(segStart, i))
                            // restart outer scan from new segment start
                            continue@scan
                        }
                    }
                    i = next
                }
                // exhaust loop: no more boundaries found
                break
            }
            // Text after the last cut, or the whole text when no cut was made, becomes the last
            // slice.
            if (segStart < str.length) {
                segments.add(text.slice(segStart, str.length))
            }
            return if (segments.isEmpty()) listOf(text) else segments
        }

        /**
         * Each round looks up to 64 code points ahead of pos, widens that window to the end of a
         * span it would cut through, and ends the piece at the best break inside the window. The
         * piece that reaches the end of the text is returned at once.
         */
        fun splitSegments(text: AnnotatedText): List<AnnotatedText> {
            val input = text.text
            if (input.length == 0) return emptyList()
            val pieces = ArrayList<AnnotatedText>()
            var pos = 0
            while (pos < input.length) {
                var lookAhead = pos
                for (i in 0 until 64) {
                    if (lookAhead < input.length)
                        lookAhead += Character.charCount(input.codePointAt(lookAhead))
                }
                // don't split inside an annotated span
                val span = text.spans.firstOrNull { s ->
                    lookAhead < s.end && s.start <= lookAhead
                }?.let { s -> if (lookAhead > s.start) s else null }
                if (span != null) lookAhead = span.end
                if (lookAhead == input.length) {
                    pieces.add(text.slice(pos, lookAhead))
                    return pieces
                }
                var sentenceBreak = -1
                var commaBreak = -1
                var spaceBreak = -1
                var nlBreak = -1
                var i = pos
                // Each break kind keeps its last position in the window, so a later break of the
                // same kind overwrites an earlier one.
                while (i < lookAhead) {
                    val nextSpan = text.spanEndAt(i)
                    if (nextSpan > i) {
                        i = nextSpan
                        continue
                    }
                    val cp = input.codePointAt(i)
                    val afterCp = i + Character.charCount(cp)
                    when {
                        cp == 10 || cp == 13 -> {
                            // take a following CR/LF along
                            var j = afterCp
                            if (j < input.length) {
                                val next = input.codePointAt(j)
                                if (next == 10 || next == 13) j += Character.charCount(next)
                            }
                            // A CR or LF takes one following CR or LF with it, so a CRLF pair
                            // breaks after both characters, but never past lookAhead.
                            nlBreak = minOf(j, lookAhead)
                        }
                        cp == 8232 || cp == 8233 -> nlBreak = afterCp
                        isSentenceEnd(cp) -> {
                            if (!isAbbreviationDot(input, i, cp)) {
                                var k = afterCp
                                while (k < lookAhead && text.spanEndAt(k) < 0) {
                                    val c2 = input.codePointAt(k)
                                    if (isClosingBracketOrQuote(c2)) k += Character.charCount(c2)
                                    else break
                                }
                                // The break falls after the mark and any closing quotes or
                                // brackets right after it; the following space starts the next
                                // piece.
                                sentenceBreak = k
                            }
                        }
                        cp == ','.code || cp == ':'.code || cp == 12289 || cp == 65292 ||
                                cp == 65306 || cp == 8213 || cp == 8230 -> {
                            // Digit separators such as the comma in "1,000" are not breaks; a real
                            // comma-like break absorbs the whitespace after it.
                            if (!isDigitSeparator(input, i, cp)) {
                                var k = afterCp
                                while (k < lookAhead && Character.isWhitespace(input.codePointAt(k)))
                                    k += Character.charCount(input.codePointAt(k))
                                commaBreak = k
                            }
                        }
                        Character.isWhitespace(cp) -> {
                            // note space positions for fallback splitting
                            spaceBreak = afterCp
                        }
                    }
                    i = afterCp
                }
                // A newline outranks a sentence end, which outranks a comma, which outranks a
                // space; with none of these, the piece is the whole window. For example, a window
                // with a full stop at 40 and a comma at 55 ends the piece at 41. Every candidate
                // lies beyond pos, so each round advances pos.
                val segEnd = when {
                    nlBreak > pos -> nlBreak
                    sentenceBreak > pos -> sentenceBreak
                    commaBreak > pos -> commaBreak
                    spaceBreak > pos -> spaceBreak
                    else -> lookAhead
                }
                if (segEnd > pos) {
                    pieces.add(text.slice(pos, segEnd))
                    pos = segEnd
                } else {
                    pieces.add(text.slice(pos, lookAhead))
                    pos = lookAhead
                }
            }
            return pieces
        }
    }
}
