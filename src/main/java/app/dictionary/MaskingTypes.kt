package app.dictionary

import app.langid.AnnotatedText
import tts.vocalizer.support.AppUtils

/** Replacement text for the range start..end (end exclusive) of a text. */
data class Segment(val text: String, val start: Int, val end: Int) {
    fun overlapsRange(start: Int, end: Int): Boolean = this.start < end && start < this.end
}

/**
 * A sensitive token to be replaced, numbered by index: placeholder stands in its range while the
 * dictionary entries run, replacement is what it finally reads as, and changed tells whether that
 * differs from the token's own text.
 */
data class TextEdit(
    val placeholder: String,
    val start: Int,
    val end: Int,
    val index: Int,
    val replacement: String,
    val changed: Boolean,
)

/** The text after the dictionary entries, its pending edits, and the edits that an entry took over. */
class AnnotatedTextGuard(val text: AnnotatedText, val edits: ArrayList<TextEdit>, val tokens: MutableSet<Int>)

/**
 * A sensitive token found in a text: a one-time code (preserve), a mobile number with its country
 * prefix as candidateKey, or an ASCII token with its first code point as phoneHint.
 */
data class DownloadRequest(
    val start: Int,
    val end: Int,
    val preserve: Boolean,
    val canonicalValue: String,
    val phoneHint: Int? = null,
    val candidateKey: String? = null,
) {
    /** Where the token begins in the text, its country prefix included. */
    fun anchor(): Int = start - (candidateKey?.length ?: 0)
}

/** Applies one dictionary entry to a plain string. */
class EntryRewriter(val entry: CompiledEntry) {
    fun rewrite(text: String): String = AppUtils.buildEditedString(text, entry.findSegments(text))
}
