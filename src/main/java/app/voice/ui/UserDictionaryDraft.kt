package app.voice.ui

import app.dictionary.UserDictionaryEntry
import java.util.UUID

data class UserDictionaryDraft(
    val id: String? = null,
    val regex: Boolean = false,
    val pattern: String = "",
    val replacement: String = "",
    val allLanguages: Boolean = true,
    val languages: Set<String> = emptySet(),
    val allVoices: Boolean = true,
    val voices: Set<String> = emptySet()
) {
    /**
     * A draft without an id becomes a new entry with a fresh random UUID. Built entries always
     * start enabled, and the caller supplies their order.
     */
    fun toEntry(order: Int): UserDictionaryEntry =
        UserDictionaryEntry(
            id = id ?: UUID.randomUUID().toString(),
            enabled = true,
            regex = regex,
            pattern = pattern,
            replacement = replacement,
            allLanguages = allLanguages,
            languages = languages,
            allVoices = allVoices,
            voices = voices,
            order = order
        )
}
