/*
 * Builds annotated texts: a plain text with no spans, and a span list that comes out sorted, free
 * of empty spans and free of overlaps.
 */
package textutil

import app.langid.AnnotatedText
import app.langid.TextSpan

fun annotatedTextOf(text: String): AnnotatedText = AnnotatedText(text, emptyList())

/** Sorts spans by start, drops empty ones and merges those that overlap. */
fun normalizeSpans(spans: List<TextSpan>): List<TextSpan> {
    val merged = ArrayList<TextSpan>(spans.size)
    for (span in spans.filter { it.start < it.end }.sortedBy { it.start }) {
        val last = merged.lastOrNull()
        // Spans that only touch stay apart, so 0-3 and 3-5 remain two spans, while 0-4 and 2-6
        // merge into 0-6.
        if (last != null && span.start < last.end) {
            merged[merged.lastIndex] = TextSpan(last.start, maxOf(last.end, span.end))
        } else {
            merged += span
        }
    }
    return merged
}
