package app.regex

/**
 * Holds a matched group's text together with its position.
 */
data class MatchGroup(
  val value: String,
  // Warning! This is actually an inclusive range!
  val range: IntRange,
)
