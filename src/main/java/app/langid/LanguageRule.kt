/*
 * Builds the regexes one language needs from its character-class text and a list of extra
 * patterns, and checks words against an optional HashBitFilter. Three patterns are compiled once
 * at construction. combinedPattern adds a class of characters that no alternative rule shares and
 * caches one result per set of alternatives. isUniqueMatch and containsMatch split text with
 * wordPattern and query the filters.
 */
package app.langid

import java.util.regex.Pattern

/**
 * Detection rule for one language: a character class for its script, regex patterns
 * and an optional word filter, used to tell apart enabled languages that share a script.
 */
class LanguageRule(
    val language: String,
    val characters: String,
    val matchPattern: Pattern,
    val wordPattern: Pattern,
    val patterns: List<Pattern>,
    val filter: HashBitFilter?,
) {
    /**
     * Any letter outside this language's class; one hit rules the text out.
     */
    val nonMatchPattern: Pattern = Pattern.compile(
        "[\\p{L}&&[^$characters]]",
        Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE,
    )
    /**
     * Built only when the class text names the Hiragana or Katakana blocks; the detector counts
     * its hits twice.
     */
    val kanaPattern: Pattern? = if (characters.contains("InHiragana") || characters.contains("InKatakana")) {
        Pattern.compile("[\\p{InHiragana}\\p{InKatakana}]", Pattern.UNICODE_CASE)
    } else {
        null
    }
    /**
     * Requires at least one class character, optionally after a leading run of symbols and digits,
     * followed by class characters or non-letters.
     */
    val scriptPattern: Pattern = Pattern.compile(
        "(?:[^\\p{L}\\d\\s_]*[$characters\\d][$characters\\P{L}]*)?[$characters][$characters\\P{L}]*",
        Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE,
    )

    /**
     * A single cached entry: a new set of alternatives overwrites it, and since key and pattern
     * travel in one Pair, readers never see a mismatched pair; a failed compile is cached as null
     * too.
     */
    @Volatile
    private var cachedPattern: Pair<String, Pattern?>? = null

    fun combinedPattern(
        alternatives: Collection<LanguageRule>,
    ): Pattern? {
        // Sorting makes the key independent of the order in which alternatives are passed.
        val key = alternatives.map { it.language }.sorted().joinToString(",", "")
        val cached = cachedPattern
        if (cached != null && cached.first == key) {
            return cached.second
        }
        // The class intersection subtracts every other rule's characters but not this rule's own.
        val fragment = StringBuilder()
            .append("[").append(characters)
            .apply {
                alternatives.forEach {
                    if (it !== this@LanguageRule) {
                        append("&&[^").append(it.characters).append(']')
                    }
                }
            }
            .append("]")
        patterns.joinToString("|") { "(?:${it.pattern()})" }.takeIf { it.isNotEmpty() }?.let {
            fragment.append("|").append(it)
        }
        val pattern = try {
            Pattern.compile(fragment.toString(), Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE)
        } catch (e: RuntimeException) {
            null
        }
        cachedPattern = key to pattern
        return pattern
    }

    /**
     * True when some run of class characters exists and no letter falls outside the class.
     */
    fun matchesLanguage(text: String): Boolean =
        scriptPattern.matcher(text).find() && !nonMatchPattern.matcher(text).find()

    fun isUniqueMatch(text: CharSequence?, alternatives: Collection<LanguageRule>): Boolean {
        // Without a filter nothing can be unique; a word counts only if this filter reports it and
        // no other rule's filter does.
        val filter = filter ?: return false
        if (text == null) return false
        val matcher = wordPattern.matcher(text)
        while (matcher.find()) {
            val value = matcher.group().ltrim().lowercase()
            if (filter.mightContain(value) && alternatives.none { alt ->
                    if (alt === this) false else alt.filter?.mightContain(value) == true
                }
            ) {
                return true
            }
        }
        return false
    }

    fun containsMatch(text: String): Boolean {
        // Same word walk as isUniqueMatch, but ignores the other rules.
        val filter = filter ?: return false
        val matcher = wordPattern.matcher(text)
        while (matcher.find()) {
            if (filter.mightContain(matcher.group().ltrim().lowercase())) {
                return true
            }
        }
        return false
    }

    /**
     * Strips leading whitespace only; trailing whitespace stays in the word passed to the filter.
     */
    private fun String.ltrim(): String {
        var index = 0
        while (index < length && this[index].isWhitespace()) {
            index += 1
        }
        return substring(index)
    }
}
