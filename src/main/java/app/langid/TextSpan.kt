package app.langid

/** A span of text, from start (inclusive) to end (exclusive). */
data class TextSpan(val start: Int, val end: Int)
