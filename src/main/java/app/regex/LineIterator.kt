/*
 * Yields each line of a string without its terminator, splitting at \n, \r or a \r\n pair. hasNext
 * finds the next line's end once and caches it until next consumes it.
 */
package app.regex

/**
 * A line iterator for a given string.
 */
internal class LineIterator(
  private val input: String
) : Iterator<String> {
  private var nextState = 0 // 0: not ready, 1: ready, 2: done
  private var position = 0 // The current position within the string
  private var lineEnd = 0
  private var nextLineStart = 0

  override fun hasNext(): Boolean = when (nextState) {
    READY -> true
    DONE -> false
    else -> { // Determine next line end
      // A negative start means the previous line had no terminator, so nothing remains.
      if (nextLineStart < 0) {
        nextState = DONE
        return false
      }
      var end = input.length
      var newNextStart = -1
      for (i in position..<input.length) {
        val ch = input[i]
        if (ch == '\n' || ch == '\r') {
          end = i
          newNextStart = if (ch == '\r' && i + 1 < input.length && input[i + 1] == '\n') {
            i + 2 // CRLF
          } else {
            i + 1
          }
          break
        }
      }
      lineEnd = end
      // For "a\r\nb" the first pass sets end 1 and next start 3. A text ending in a terminator,
      // like "a\n", yields one more empty line, and an empty text yields a single empty line.
      nextLineStart = newNextStart
      nextState = READY
      true
    }
  }

  override fun next(): String {
    if (!hasNext()) throw NoSuchElementException()
    nextState = NOT_READY
    val line = input.substring(position, lineEnd)
    position = nextLineStart
    return line
  }

  companion object {
    private const val NOT_READY = 0
    private const val READY = 1
    private const val DONE = 2
  }
}
