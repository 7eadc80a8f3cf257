package dictionary

import app.dictionary.detect
import app.entries.EntryHolder
import app.langid.AnnotatedText
import common.Slots
import lookup.DictionaryResult

/** A routed segment's text at its offset in the request text, with its language and voice. */
class SegmentView(val text: AnnotatedText, val offset: Int, val language: String, val voiceId: String)

/** Where a segment's masked text is kept: its range in the request text, language and voice. */
data class SpanKey(val start: Int, val end: Int, val language: String, val voiceId: String)

/** Normalizes a piece of one segment, passing the segment's language to the service's step. */
class SegmentMaskContext(
    val normalize: (AnnotatedText, Int, String) -> Any?,
    val kind: Int,
    val segment: SegmentView,
) : (AnnotatedText, Int) -> AnnotatedText {
    override fun invoke(chunk: AnnotatedText, index: Int): AnnotatedText =
        normalize(chunk, index, segment.language) as AnnotatedText
}

/**
 * Runs the user-dictionary entries that apply to every language and voice over the whole request
 * and finds the one-time codes and mobile numbers in the result; tokens gives the ranges that no
 * number may be taken from. The rewritten text is output.second, the tokens are globalRules.
 */
fun applyGlobalRules(
    rules: EntryHolder,
    text: String,
    tokens: (String) -> List<IntRange>,
    labeler: (String, String, Int) -> String?,
): DictionaryResult {
    // The language digits are read in is the segment's, which DictionaryResult.mask gives.
    val detection = EntryHolder(rules.entries.filter(::isGlobal)).detect(text, tokens) { "" }
    return DictionaryResult(Slots(text, detection.resolver.resolver, detection), detection.matches, emptyMap(), labeler)
}

/** Entries scoped to no language and no voice, which applyGlobalRules has already run. */
fun isGlobal(entry: app.dictionary.CompiledEntry): Boolean = entry.source.allLanguages && entry.source.allVoices

