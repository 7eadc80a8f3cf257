package app.voice

import app.dictionary.CompiledEntry
import app.dictionary.UserDictionaryEntry
import tts.vocalizer.support.AppUtils

/** The dictionary editor's test: one rule applied to a sample text, as the service rewrites text. */
object VoiceRuleEngine {
    /** A regex rule that does not compile throws PatternSyntaxException. */
    fun evaluate(rule: UserDictionaryEntry, text: String?): String {
        val input = text.orEmpty()
        val compiled = CompiledEntry(rule, if (rule.regex) Regex(rule.pattern) else null)
        return AppUtils.buildEditedString(input, compiled.findSegments(input))
    }
}
