/*
 * Wraps a Matcher and its input as one match, exposing its range and stepping to the next match
 * over the same input.
 */
package app.regex

import app.parse.MatchGroupList
import app.support.matchAt
import java.util.regex.Matcher

class RegexMatchResult(internal val matcher: Matcher, internal val input: CharSequence) {
  private var groups: ProbeTask? = null
  fun getGroups(): List<*> {
    if (groups == null) {
      groups = ProbeTask(0, this)
    }

    return groups!!
  }

  internal val groupAccess = MatchGroupList(1, this)

  val range: IntRange
    get() = matcher.start()..<matcher.end()

  @Suppress("NAME_SHADOWING")
  fun next(): RegexMatchResult? {
    val matcher: Matcher = matcher
    val input: CharSequence = input
    // An empty match at 3..<3 restarts at 4, so the same empty match is not found again.
    var startIndex = matcher.end() + (if (matcher.end() == matcher.start()) 1 else 0)

    return if (startIndex <= input.length) matcher.pattern().matcher(input).matchAt(startIndex, input)
    else null
  }
}
