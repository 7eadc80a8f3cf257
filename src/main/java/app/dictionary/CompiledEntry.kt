/*
 * Pairs a dictionary entry with its compiled pattern, lists every match in a text as a Segment
 * holding the replacement and the matched span, and checks whether the entry applies to a given
 * language and voice.
 */
package app.dictionary

import java.util.regex.Matcher
import java.util.regex.Pattern
import java.util.Locale

data class CompiledEntry(
    val source: UserDictionaryEntry,
    val regexValue: Regex?,
) {
    /**
     * Literal entries are quoted, so characters such as . or * match only themselves.
     */
    val pattern: Pattern = regexValue?.toPattern() ?: Pattern.compile(Pattern.quote(source.pattern))

    fun findSegments(text: String): MutableList<Segment> {
        val matcher = pattern.matcher(text)
        val replacement = if (regexValue != null) {
            source.replacement
        } else {
            // Quoting stops $ and \ in a literal replacement from being read as group references.
            Matcher.quoteReplacement(source.replacement)
        }
        val output = StringBuffer()
        val matches = mutableListOf<Segment>()
        var lastEnd = 0
        while (matcher.find()) {
            output.setLength(0)
            matcher.appendReplacement(output, replacement)
            // The buffer holds the text skipped since the last match followed by the replacement.
            matches += Segment(
                output.substring(matcher.start() - lastEnd),
                matcher.start(),
                matcher.end(),
            )
            lastEnd = matcher.end()
        }
        return matches
    }

    fun matchesScope(languageId: String?, voiceId: String?): Boolean {
        // A null id is treated like an empty one; the language is trimmed and lowercased to match
        // the stored form.
        val languageMatches = source.allLanguages ||
            languageId.orEmpty().trim().toString().lowercase(Locale.ROOT) in source.languages
        val voiceMatches = source.allVoices ||
            voiceId.orEmpty().trim().toString() in source.voices
        return languageMatches && voiceMatches
    }
}
