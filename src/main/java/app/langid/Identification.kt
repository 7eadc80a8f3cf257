/*
 * Immutable result pairing a nullable language with a confidence and a reason.
 */
package app.langid

data class Identification(
  val language: String?,
  val confidence: Float,
  val reason: String,
)
