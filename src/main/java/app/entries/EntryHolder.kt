package app.entries

import app.dictionary.CompiledEntry

/** The compiled user-dictionary entries of one request. */
class EntryHolder(val entries: List<CompiledEntry>) {
    /** The entries whose language and voice scope take in this language and voice. */
    fun rulesFor(language: String?, voiceId: String?): List<CompiledEntry> =
        entries.filter { it.matchesScope(language, voiceId) }
}
