package app.text

/**
 * A text after dictionary rewrites: state flags the characters a rewrite produced, and holder the
 * positions where a rewrite removed text.
 */
class TextResolver(val resolver: String, val state: BooleanArray, val holder: Set<Int>) {
    /** True when start..end (end exclusive) takes in a rewritten character or crosses a removal. */
    fun isInRanges(start: Int, end: Int): Boolean =
        (start until end).any { state[it] } || holder.any { it in start + 1 until end }
}
