/*
 * Looks up an AudioFormat by id and falls back to MP3 when no entry matches.
 */
package app.voice.ui

object LanguageFinder {
    fun findById(id: String): AudioFormat =
        AudioFormat.entries.firstOrNull { it.id == id } ?: AudioFormat.MP3
}
