/*
 * Splits text at the delimiter matches a finder reports and yields the index ranges between them,
 * ending with the piece after the last delimiter. hasNext and next both fill the pending range
 * through findNext.
 */
package app.regex

import app.sequence.MatchInput

/**
 * Iterates the ranges of [MatchInput.text] that lie between the delimiters found by [MatchInput.finder].
 */
internal class MatchIterator(private val input: MatchInput) : Iterator<IntRange> {
  private var pendingRange: IntRange? = null
  private var state: Int = State_NotReady
  private var matchStart: Int = 0.coerceIn(0, input.text.length)
  private var searchPos: Int = matchStart

  private fun findNext() {
    if (searchPos < 0) {
      state = State_Done
      pendingRange = null
      return
    }
    val text = input.text
    // An empty match at the end of the text pushes the search past its length; the remaining piece
    // is emitted without calling the finder.
    if (searchPos > text.length) {
      pendingRange = matchStart..text.lastIndex
      searchPos = -1
      state = State_Ready
      return
    }
    val m = input.finder.find(text, searchPos)
    if (m == null) {
      pendingRange = matchStart..text.lastIndex
      searchPos = -1
    } else {
      val (idx, len) = m
      pendingRange = matchStart..<idx
      matchStart = idx + len
      // An empty delimiter would be found again at the same spot, so the search steps one
      // character ahead; for "a,b" split at "," the pieces are 0..0 and 2..2.
      searchPos = matchStart + if (len == 0) 1 else 0
    }
    state = State_Ready
  }

  override fun hasNext(): Boolean {
    if (state == State_NotReady) findNext()
    return state == State_Ready
  }

  override fun next(): IntRange {
    if (state == State_NotReady) findNext()
    if (state == State_Done) throw NoSuchElementException()
    val r = pendingRange!!
    pendingRange = null
    state = State_NotReady
    return r
  }

  private companion object {
    const val State_NotReady = -1
    const val State_Done = 0
    const val State_Ready = 1
  }
}
