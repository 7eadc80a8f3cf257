package app.langid

/** A span of text, from start (inclusive) to end (exclusive). */
data class AttemptResult(val start: Int, val end: Int)
