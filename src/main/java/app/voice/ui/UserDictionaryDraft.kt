/*
 * Editable state of one user dictionary rule. By default the all-flags are true and the language
 * and voice sets are empty.
 */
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
     * The id's bit (1) is never tested, so the id always comes from draft. For example, mask 6
     * keeps the draft's regex and pattern and takes the other arguments as given. A null String or
     * Set argument whose bit is clear throws NullPointerException.
     */
    companion object {
        /**
         * A copy with the fields after the id replaced where bit n of [mask] (n counted from the id,
         * 0) is clear, as the compiled-form callers ask for it.
         */
        @JvmStatic
        fun `copy$default`(
            draft: UserDictionaryDraft, regex: Boolean, pattern: String?, replacement: String?, allLanguages: Boolean,
            languages: Set<String>?, allVoices: Boolean, voices: Set<String>?, mask: Int,
        ) = draft.copy(
            regex = if (mask and 2 != 0) draft.regex else regex,
            pattern = if (mask and 4 != 0) draft.pattern else pattern!!,
            replacement = if (mask and 8 != 0) draft.replacement else replacement!!,
            allLanguages = if (mask and 16 != 0) draft.allLanguages else allLanguages,
            languages = if (mask and 32 != 0) draft.languages else languages!!,
            allVoices = if (mask and 64 != 0) draft.allVoices else allVoices,
            voices = if (mask and 128 != 0) draft.voices else voices!!,
        )
    }

    /**
     * The result is always enabled, and order comes from the caller. A draft without an id gets a
     * new random UUID on each call, so two calls give two different ids.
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
