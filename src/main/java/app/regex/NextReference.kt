package app.regex

/**
 * A method reference for Kotlin-style `.next()` iteration.
 */
object NextReference : (RegexMatchResult) -> RegexMatchResult? {
  /**
   * Returns null when no further match can start within the input.
   */
  override fun invoke(result: RegexMatchResult): RegexMatchResult? = result.next()
}
