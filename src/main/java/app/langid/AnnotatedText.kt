package app.langid

import textutil.annotatedTextOf
import textutil.normalizeSpans
import java.util.ArrayList
import java.util.Collections
import java.util.function.UnaryOperator

/**
 * Spans are index ranges into text; spanEndAt stops at the first span starting after i, so spans
 * must be sorted by start and must not overlap.
 */
class AnnotatedText(@JvmField val text: String, spanList: List<TextSpan>) : CharSequence {

    val spans: List<TextSpan> =
        // defensive copy
        Collections.unmodifiableList(ArrayList(spanList))

    override val length get() = text.length

    override fun subSequence(startIndex: Int, endIndex: Int) =
        text.subSequence(startIndex, endIndex)

    operator fun plus(other: AnnotatedText): AnnotatedText {
        if (text.isEmpty()) return other
        if (other.text.isEmpty()) return this
        // The other text's spans are shifted by this length: "ab" + "cd" with span 0..1 in "cd"
        // gives span 2..3.
        val shift = text.length
        val newSpans = ArrayList<TextSpan>(spans.size + other.spans.size)
        newSpans.addAll(spans)
        for (span in other.spans) {
            newSpans.add(TextSpan(shift + span.start, shift + span.end))
        }
        return AnnotatedText(text + other.text, normalizeSpans(newSpans))
    }

    override fun toString() = text

    override fun get(i: Int) = text[i]

    /**
     * Returns the end index of the span containing `i`, or -1 if character `i`
     * is not part of a span.
     */
    fun spanEndAt(i: Int): Int {
        if (i < 0 || i >= text.length) return -1
        for (span in spans) {
            // Sorted order lets the scan stop early; no later span can contain i.
            if (i < span.start) return -1
            if (i < span.end) return span.end
        }
        return -1
    }

    /**
     * Cut a piece from this object. Spans that overlap the slice are preserved;
     * their indices are adjusted to match the new string.
     */
    fun slice(from: Int, to: Int): AnnotatedText {
        if (from < 0 || from > to || to > text.length) throw IllegalArgumentException("Invalid text slice")
        // An empty slice returns the shared EMPTY instance, and no spans are kept.
        if (from == to) return EMPTY
        val newSpans = spans.mapNotNull { span ->
            val start = span.start.coerceAtLeast(from)
            val end = span.end.coerceAtMost(to)
            if (start < end) TextSpan(start - from, end - from)
            else null
        }
        return AnnotatedText(text.substring(from, to), newSpans)
    }

    /**
     * Applies `f` to each piece of this text that lies outside the spans,
     * passing the piece and its start index. The text of the spans is copied
     * unchanged; the spans are preserved and their indices are adjusted to
     * match the new string.
     */
    fun transformText(f: (String, Int) -> String): AnnotatedText {
        // With no spans, f sees the whole text at index 0.
        if (spans.isEmpty()) return annotatedTextOf(f.invoke(text, 0))

        var i = 0
        val newText = StringBuilder(text.length)
        val newSpans = ArrayList<TextSpan>(spans.size)
        for (span in spans) {
            // f gets the gap and its start index in the original text, not in the new text.
            newText.append(f.invoke(text.substring(i, span.start), i))
            // The span start is taken from the new text because f may change the length of the
            // gaps.
            val spanStartInNewText = newText.length
            i = span.start
            newText.append(text, i, span.end)
            i = span.end
            newSpans.add(TextSpan(spanStartInNewText, newText.length))
        }
        // The tail after the last span may be empty; f is still called for it.
        newText.append(f.invoke(text.substring(i), i))
        return AnnotatedText(newText.toString(), newSpans)
    }

    /** The same for rewrites that do not need the piece's start index. */
    fun transformText(f: UnaryOperator<String>): AnnotatedText = transformText { piece, _ -> f.apply(piece) }

    companion object {
        val EMPTY = AnnotatedText("", emptyList())
    }
}
