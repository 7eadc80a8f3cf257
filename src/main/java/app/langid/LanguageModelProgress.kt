/*
 * Immutable snapshot of a model pack's download progress and flags; only totalBytes has no
 * default.
 */
package app.langid

data class LanguageModelProgress(
  @JvmField val status: PackState = PackState.MISSING,
  val downloadedBytes: Long = 0,
  @JvmField val totalBytes: Long,
  val message: String = "",
  val enabled: Boolean = false,
  val modelsPresent: Boolean = false,
  val confirmDelete: Boolean = false,
  val downloadInProgress: Boolean = false,
) {
  // True for the pack states at these enum positions.
  val isTerminal: Boolean
    get() = when (status.ordinal) {
      // Relies on PackState declaration order, so reordering its constants changes this result.
      2, 3, 4, 5, 7, 10 -> true
      else -> false
    }
}
