package app.langid

import java.util.ArrayList

object TextBreaks {

    /**
     * Maps a language code to the name of the middle dot in that language.
     */
    val MIDDLE_DOT_LOCALES = mapOf(
        Pair("ara", "نقطة وسطية"),
        Pair("bul", "средна точка"),
        Pair("cat", "punt volat"),
        Pair("ces", "střední tečka"),
        Pair("dan", "midterpunkt"),
        Pair("deu", "mittlerer Punkt"),
        Pair("eng", "middle dot"),
        Pair("fas", "\u0646\u0642\u0637\u0647\u0654 \u0645\u06cc\u0627\u0646\u06cc"),
        Pair("fin", "keskipiste"),
        Pair("fra", "point médian"),
        Pair("hrv", "srednja točka"),
        Pair("hun", "középső pont"),
        Pair("iii", "间隔号"),
        Pair("ita", "punto mediano"),
        Pair("kan", "ಮಧ್ಯ ಬಿಂದು"),
        Pair("kor", "가운뎃점"),
        Pair("mar", "मध्य बिंदू"),
        Pair("msa", "titik tengah"),
        Pair("nld", "middenpunt"),
        Pair("nob", "midtpunkt"),
        Pair("pol", "kropka środkowa"),
        Pair("por", "ponto médio"),
        Pair("ron", "punct median"),
        Pair("slk", "stredná bodka"),
        Pair("slv", "sredinska pika"),
        Pair("spa", "punto medio"),
        Pair("tam", "நடுப்புள்ளி"),
        Pair("tel", "మధ్య బిందువు"),
        Pair("tha", "จุดกลาง"),
        Pair("tur", "orta nokta"),
        Pair("vie", "d\u1ea5u ch\u1ea5m gi\u1eefa"),
        Pair("yue", "間隔號"),
        Pair("zho", "间隔号"),
    )

    /**
     * Copies piece into builder and adds its spans shifted by the builder's prior length. The
     * spans list must stay indexed against builder: builder "abc" plus piece span 0..2 gives span
     * 3..5.
     */
    fun appendText(builder: StringBuilder,
                   spans: ArrayList<TextSpan>, piece: AnnotatedText) {
        val offset = builder.length
        builder.append(piece.text)
        for (span in piece.spans) {
            spans.add(TextSpan(offset + span.start, offset + span.end))
        }
    }

    /**
     * Finds the single code points in `source` whose rule width lies between 1
     * and `maxWidth`. Existing spans and emoji sequences (variation selectors,
     * keycaps, skin tone modifiers, joiners) are skipped. Returns an empty list
     * when `maxWidth` is outside 1..4.
     */
    fun emojiSpans(source: AnnotatedText, maxWidth: Int,
                   lookup: LanguageIndex): List<TextSpan> {
        if (maxWidth < 1 || maxWidth >= 5) return emptyList()
        val breaks = ArrayList<TextSpan>()
        var i = 0
        while (i < source.text.length) {
            val end1 = source.spanEndAt(i) // account for a pre-existing span
            if (end1 >= 0) {
                i = end1
                continue
            }
            // For a supplementary code point this reads the surrogate pair, so next is i + 2, e.g.
            // for U+1F600.
            val char = source.text.codePointAt(i)
            val next = i + Character.charCount(char)
            var j = next

            while (j < source.text.length) {
                val nextChar = source.text.codePointAt(j)
                // Modifiers and selectors after the base are consumed, so the base is not reported
                // on its own.
                if (nextChar == 0xfe0f /* emoji variation */ ||
                    nextChar == 0x20e3 /* combining enclosing keycap */ ||
                    nextChar in 0x1f3fb..0x1f3ff /* emoji Fitzpatrick modifiers */) {
                    j += Character.charCount(nextChar)
                } else if (nextChar == 0x200d /* zero-width joiner */) {
                    // The code point after a joiner is consumed whatever it is. The loop then goes
                    // on, so chains of joined code points become one sequence.
                    j += Character.charCount(nextChar)
                    // A joiner at the end of the text ends the sequence.
                    if (j >= source.text.length) break
                    val postJoinerChar = source.text.codePointAt(j)
                    j += Character.charCount(postJoinerChar)
                } else break
            }

            // a sequence with modifiers or joiners is skipped as a whole
            if (j > next) {
                i = j
                continue
            }
            // A code point with no rule never produces a break.
            val breakRule = lookup.itemForId(char)
            if (breakRule != null) {
                val breakWidth = breakRule.width
                // The break covers only the single code point, i until next.
                if (breakWidth >= 1 && breakWidth <= maxWidth) breaks.add(TextSpan(i, next))
            }
            i = next
        }
        return breaks
    }

    /** A piece of [segment]: its text and the key of the punctuation rule that ends it (null when none). */
    class Piece(val text: String, val tag: String?)

    /**
     * Cuts source after each mark that has a rule in lookup, and wherever a piece reaches
     * chunkSize characters; spans stay whole. "你好。Hi" gives ("你好。", "。") and ("Hi", null).
     */
    fun segment(source: AnnotatedText, chunkSize: Int, lookup: LanguageIndex): List<Piece> {
        val pieces = ArrayList<Piece>()
        val text = source.text
        var start = 0
        var i = 0
        while (i < text.length) {
            val spanEnd = source.spanEndAt(i)
            val next = if (spanEnd > i) spanEnd else i + Character.charCount(text.codePointAt(i))
            val rule = if (spanEnd > i) null else lookup.itemForId(text.codePointAt(i))
            if (rule != null || next - start >= chunkSize) {
                pieces.add(Piece(text.substring(start, next), rule?.key))
                start = next
            }
            i = next
        }
        if (start < text.length) pieces.add(Piece(text.substring(start), null))
        return pieces
    }
}
