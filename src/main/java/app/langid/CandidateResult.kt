package app.langid

import java.util.regex.Pattern

/**
 * The script a language shares with other ranked languages, whether the script's remembered
 * language is this one, and the patterns that tell the language apart.
 */
data class CandidateResult(
    val script: ScriptKind?,
    val cached: Boolean,
    val primaryPattern: Pattern?,
    val secondaryPattern: Pattern?,
)
