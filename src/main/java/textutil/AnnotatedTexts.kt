package textutil

import app.langid.AnnotatedText
import app.langid.AttemptResult

fun annotatedTextOf(text: String): AnnotatedText = AnnotatedText(text, emptyList())

/** Sorts spans by start, drops empty ones and merges those that overlap. */
fun normalizeSpans(spans: List<AttemptResult>): List<AttemptResult> {
    val merged = ArrayList<AttemptResult>(spans.size)
    for (span in spans.filter { it.start < it.end }.sortedBy { it.start }) {
        val last = merged.lastOrNull()
        if (last != null && span.start < last.end) {
            merged[merged.lastIndex] = AttemptResult(last.start, maxOf(last.end, span.end))
        } else {
            merged += span
        }
    }
    return merged
}
