/*
 * Holds one user dictionary rule: pattern, replacement, regex flag, language and voice scope, and
 * sort position.
 */
package app.dictionary

data class UserDictionaryEntry(
    val id: String,
    val enabled: Boolean,
    val regex: Boolean,
    val pattern: String,
    val replacement: String,
    val allLanguages: Boolean,
    val languages: Set<String>,
    val allVoices: Boolean,
    val voices: Set<String>,
    val order: Int,
)
