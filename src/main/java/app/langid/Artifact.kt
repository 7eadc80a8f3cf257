/*
 * Records an artifact's name, its size in bytes and its SHA-256 digest text.
 */
package app.langid

data class Artifact(val name: String, val bytes: Long, val sha256: String)
