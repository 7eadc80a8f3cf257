package lookup

import app.detection.DetectionResult
import app.dictionary.AnnotatedTextGuard
import app.dictionary.DownloadRequest
import app.dictionary.TextEdit

import app.entries.EntryHolder
import app.langid.AnnotatedText
import app.langid.TextSpan
import app.langid.TextBreaks
import common.Slots
import dictionary.SpanKey
import dictionary.isGlobal
import kotlin.math.max
import kotlin.math.min

/**
 * The dictionary step's result for one request: output holds the text before and after the
 * global entries and their detection, globalRules the tokens found, spanCache the segments
 * already masked, and labeler the spoken names of symbols.
 */
class DictionaryResult(
    val output: Any,
    val globalRules: List<DownloadRequest>,
    val spanCache: Map<SpanKey, AnnotatedText>,
    val labeler: (String, String, Int) -> String?,
) {
    /**
     * Masks one segment (text at offset in the request text): its tokens stand as themselves while
     * the entries of its language and voice run, then the text between the tokens is normalized.
     * Numbers are read digit by digit in its language, protected symbols by the labeler's name.
     * With crossing, tokens that reach over the segment's edges take part with their inner part.
     */
    fun mask(
        text: AnnotatedText,
        offset: Int,
        language: String,
        voiceId: String,
        rules: EntryHolder,
        crossing: Boolean,
        normalizer: (AnnotatedText, Int) -> Any,
    ): AnnotatedTextGuard {
        val end = offset + text.text.length
        val detection = (output as Slots).third as DetectionResult
        val picked = globalRules.withIndex().filter { (_, token) ->
            if (crossing) token.start < end && offset < token.end else token.start >= offset && token.end <= end
        }
        val clipped = picked.map { (_, token) ->
            val start = max(token.start, offset)
            val stop = min(token.end, end)
            if (start == token.start && stop == token.end) token
            else DownloadRequest(start, stop, token.preserve, detection.resolver.resolver.substring(start, stop))
        }
        // The digits are read in the segment's language.
        val edits = DetectionResult(detection.resolver, clipped, detection.labels) { language }.edits()
            .mapIndexedTo(ArrayList()) { k, edit ->
                // A protected symbol is read by its name in this language and voice.
                val label = clipped[k].phoneHint?.let { labeler(language, voiceId, it) }
                edit.copy(start = edit.start - offset, end = edit.end - offset, index = picked[k].index,
                    replacement = label ?: edit.replacement, changed = label != null || edit.changed)
            }
        val guard = app.dictionary.mask(text, edits, ArrayList(rules.rulesFor(language, voiceId).filterNot(::isGlobal)))
        // The text around the tokens is normalized piece by piece; the tokens keep their text and move.
        val builder = StringBuilder(guard.text.text.length)
        val spans = ArrayList<TextSpan>()
        val moved = ArrayList<TextEdit>(guard.edits.size)
        var cursor = 0
        for (edit in guard.edits.sortedBy { it.start }) {
            if (cursor < edit.start) TextBreaks.appendText(builder, spans, normalizer(guard.text.slice(cursor, edit.start), offset + cursor) as AnnotatedText)
            val start = builder.length
            TextBreaks.appendText(builder, spans, guard.text.slice(edit.start, edit.end))
            moved.add(edit.copy(start = start, end = builder.length))
            cursor = edit.end
        }
        if (cursor < guard.text.text.length) {
            TextBreaks.appendText(builder, spans, normalizer(guard.text.slice(cursor, guard.text.text.length), offset + cursor) as AnnotatedText)
        }
        return AnnotatedTextGuard(AnnotatedText(builder.toString(), spans), moved, guard.tokens)
    }
}
