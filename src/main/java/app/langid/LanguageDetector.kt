/*
 * Picks the language of a text from the caller's enabled languages, returning an Identification
 * whose null language means no decision and whose reason names the check that ended the run. The
 * text is first scanned code point by code point to count letters, Han and kana and to collect the
 * scripts present. The primary model's predictions are then filtered and summed per language.
 * Kana-only text and text whose single script fits exactly one enabled language are settled before
 * either mode runs. After that, either LanguageRule scores or model probabilities decide, with an
 * optional fallback model for short text. The cancel signal is polled between stages.
 */
package app.langid

import lang.util.LanguageUtils
import java.lang.Character.UnicodeScript
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.regex.Pattern

/**
 * On-device language detector with two modes:
 * - Model-only: uses the prediction models, restricted to the enabled languages.
 * - Rules: uses [LanguageRule] objects to tell apart enabled languages that share a script.
 */
class LanguageDetector(
    rules: Collection<LanguageRule>?,
    val primaryModel: ((CharSequence, (String) -> Boolean, () -> Boolean) -> List<Prediction>)? = null,
    val fallbackModel: ((CharSequence, (String) -> Boolean, () -> Boolean) -> List<Prediction>)? = null,
    val enabledLanguages: Set<String>? = null,
    val useRules: Boolean = false,
) {
    companion object {
        /**
         * The keys plus "yue" are sorted, so iteration follows that sorted order, with "iii"
         * appended at the end when the keys lack it; union with a set never duplicates a code.
         */
        val supportedLanguages: Set<String> = LanguageTags.ISO3_TO_COUNTRY.keys
            .toMutableList()
            .apply { add("yue") }
            .sorted()
            .toSet() + setOf("iii", "yue")
    }

    /**
     * Keeps only rules for supported languages and, when the constructor got a language set, for
     * languages in it; if two rules share a language, associateBy keeps the later one.
     */
    val rulesByLanguage: Map<String, LanguageRule> = (rules ?: emptyList())
        .filter { it.language in supportedLanguages }
        .filter { enabledLanguages == null || it.language in enabledLanguages }
        .associateBy { it.language }

    /**
     * A fallback model alone does not make the detector available, because identify never calls it
     * without the primary model or rules mode.
     */
    fun isAvailable(): Boolean = useRules || primaryModel != null

    fun identify(
        text: CharSequence,
        enabledLanguageCodes: List<String>,
        cancelSignal: () -> Boolean,
        preferEnglishOnAmbiguous: Boolean,
    ): Identification {
        if (primaryModel == null && !useRules) {
            return Identification(language = null, confidence = 0f, reason = "model_unavailable")
        }
        // A LinkedHashSet drops codes that normalize to the same value and keeps the caller's
        // order, which later breaks score ties in the rules path.
        val enabledSet = LinkedHashSet<String>()
        enabledLanguageCodes.forEach { code ->
            val normalized = LanguageUtils.normalizeLanguage(code)
            if (normalized in supportedLanguages && (enabledLanguages == null || normalized in enabledLanguages)) {
                enabledSet.add(normalized)
            }
        }
        if (enabledSet.isEmpty()) {
            return Identification(language = null, confidence = 0f, reason = "no_enabled_languages")
        }

        // Used twice: passed to the models and reapplied to whatever they return.
        val streamingFilter: (String) -> Boolean = { label -> LanguageUtils.toLanguageCode(label) in enabledSet }
        var totalLetters = 0
        var hanCount = 0
        var kanaCount = 0
        val scripts = HashSet<Character.UnicodeScript>()
        var index = 0
        // Stepping by Character.charCount counts a surrogate pair as one code point; digits,
        // spaces and punctuation are not letters and add nothing.
        while (index < text.length) {
            if (cancelSignal()) {
                return Identification(language = null, confidence = 0f, reason = "canceled")
            }
            val codePoint = Character.codePointAt(text, index)
            if (Character.isLetter(codePoint)) {
                totalLetters++
                val script = Character.UnicodeScript.of(codePoint)
                scripts.add(script)
                if (script == Character.UnicodeScript.HAN) {
                    hanCount++
                }
                if (LanguageUtils.isKana(codePoint)) {
                    kanaCount++
                }
            }
            index += Character.charCount(codePoint)
        }
        if (totalLetters == 0) {
            return Identification(language = null, confidence = 0f, reason = "no_language_evidence")
        }
        // One or two Han letters, e.g. "中", are rejected before any model call.
        if (totalLetters <= 2 && hanCount == totalLetters) {
            return Identification(language = null, confidence = 0f, reason = "short_shared_text")
        }

        // In rules mode without a primary model this is null and is treated as an empty list
        // below.
        val predictions = try {
            primaryModel?.invoke(text, streamingFilter, cancelSignal)
        } catch (exception: Exception) {
            return Identification(language = null, confidence = 0f, reason = "model_error")
        }
        // Only predictions whose label names a language in enabledSet pass, whatever the model returned.
        val filtered = try {
            (predictions ?: emptyList()).filter { streamingFilter(it.label) }.toList()
        } catch (exception: Exception) {
            return Identification(language = null, confidence = 0f, reason = "model_error")
        }
        if (cancelSignal()) {
            return Identification(language = null, confidence = 0f, reason = "canceled")
        }
        // Aggregation runs before the kana and script shortcuts, so a negative or non-finite
        // probability yields model_error even when a shortcut would have matched.
        val probabilities = aggregateProbabilities(enabledSet, filtered)
            ?: return Identification(language = null, confidence = 0f, reason = "model_error")

        // Only when every letter is kana, e.g. "ひらがな", is Japanese returned with full confidence.
        if ("jpn" in enabledSet && kanaCount > 0 && totalLetters == kanaCount) {
            return Identification(language = "jpn", confidence = 1f, reason = "kana_evidence")
        }

        // The only enabled language written in the text's single script, if there is exactly one.
        val script = if (scripts.size == 1) scripts.first() else null
        val languageFromScripts = if (script != null) {
            // Candidate holds the first matching code and is cleared at the second match; later
            // matches keep it null, so only a single match survives.
            var candidate: String? = null
            var matchCount = 0
            enabledSet.forEach { code ->
                if (LanguageUtils.matchesScript(code, script)) {
                    matchCount += 1
                    candidate = if (matchCount == 1) code else null
                }
            }
            candidate
        } else {
            null
        }

        if (languageFromScripts != null) {
            // Script-based answers carry zero confidence, like the rules-path fallbacks below.
            return Identification(language = languageFromScripts, confidence = 0f, reason = "enabled_script")
        }

        // E.g. three letters with preferEnglishOnAmbiguous set, or any single letter, stop here
        // with no language.
        if (totalLetters == 1 || (preferEnglishOnAmbiguous && totalLetters < 4)) {
            return Identification(language = null, confidence = 0f, reason = "short_shared_text")
        }

        if (useRules) {
            // Rules path: use LanguageRule as primary discriminator.
            if (hanCount == totalLetters) {
                // All-Han text prefers zho over jpn when both are enabled.
                val zhoHan = if ("zho" in enabledSet) "zho" else if ("jpn" in enabledSet) "jpn" else null
                return if (zhoHan != null) {
                    Identification(language = zhoHan, confidence = 0f, reason = "enabled_script")
                } else {
                    Identification(language = null, confidence = 0f, reason = "uncertain")
                }
            }

            // Mixed-script text cannot be scored by rules.
            if (script == null) {
                return Identification(language = null, confidence = 0f, reason = "uncertain")
            }

            val configuredLanguages = enabledSet.filter { LanguageUtils.matchesScript(it, script) }
            // Every enabled language of this script needs a rule; one missing rule makes the whole
            // decision uncertain.
            if (configuredLanguages.isEmpty() || configuredLanguages.any { it !in rulesByLanguage }) {
                return Identification(language = null, confidence = 0f, reason = "uncertain")
            }
            val configuredRules = configuredLanguages.map { rulesByLanguage.getValue(it) }

            // Each rule's score starts as the count of matchPattern hits in the lowercased text,
            // with each kana hit counting twice.
            val scores = configuredRules.map { rule ->
                val others = configuredRules
                val uniqueMatch = rule.isUniqueMatch(text, others)
                val score = if (text.isEmpty()) {
                    0
                } else {
                    val rawText = text.toString()
                    // Any letter outside this rule's character class sets the score to 0.
                    if (rule.nonMatchPattern.matcher(rawText).find()) {
                        0
                    } else {
                        val haystack = rawText.lowercase()
                        var total = 0
                        val matches = rule.matchPattern.matcher(haystack)
                        while (matches.find()) total += 1
                        var kanaMissing = false
                        rule.kanaPattern?.let {
                            val kanaMatches = it.matcher(haystack)
                            var kanaCount = 0
                            while (kanaMatches.find()) kanaCount++
                            if (kanaCount > 0) {
                                total += kanaCount * 2
                            } else {
                                kanaMissing = true
                            }
                        }
                        // A rule that expects kana but finds none scores 0, as does one with no
                        // matchPattern hits.
                        if (kanaMissing || total == 0) {
                            0
                        } else {
                            // Example: 5 matchPattern hits, one extra pattern found and a unique
                            // filter word give 5 + 24 + 64 = 93.
                            var weighted = total
                            if (rule.patterns.isNotEmpty()) {
                                weighted += 24 * rule.patterns.count { pattern ->
                                    pattern.matcher(rawText).find()
                                }
                            }
                            if (uniqueMatch) {
                                weighted += 64
                            }
                            weighted
                        }
                    }
                }
                val finalScore = if (score > 0) {
                    var value = score
                    // Matches a character in this rule's class but in no other configured rule's
                    // class; finding one adds 24.
                    val collision = Pattern.compile(
                        "[${rule.characters}${configuredRules.filterNot { it === rule }.joinToString("") { "&&[^${it.characters}]" }}]",
                        Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE,
                    )
                    if (collision.matcher(text).find()) {
                        value += 24
                    }
                    value
                } else {
                    score
                }
                rule.language to finalScore
            }.sortedByDescending { it.second }

            if (cancelSignal()) {
                return Identification(language = null, confidence = 0f, reason = "canceled")
            }
            val bestScored = scores.first()
            val runnerScore = scores.getOrNull(1)?.second ?: 0
            // Example: with 10 letters and scores 93 and 30, 93 >= 34 and the lead 63 >= 24, so
            // the top rule wins at 0.85; a single rule's runner score is 0.
            return if (bestScored.second >= totalLetters + 24 && bestScored.second - runnerScore >= 24) {
                Identification(language = bestScored.first, confidence = 0.85f, reason = "rule_evidence")
            } else {
                Identification(language = null, confidence = 0f, reason = "uncertain")
            }
        }

        // Model path: short texts may be decided by the fallback model when it is clearly confident.
        var reason = "model_evidence"
        var ranked = probabilities
        val fallback = fallbackModel
        // For texts of at most 32 letters the fallback replaces the primary ranking only if its
        // top language is script-compatible with the primary's filtered predictions, scores at
        // least 0.85 and leads by at least 0.4, e.g. 0.9 against 0.45; a thrown error or invalid
        // probabilities leave the primary ranking in place.
        if (totalLetters <= 32 && fallback != null) {
            val shortRanked = try {
                aggregateProbabilities(enabledSet, fallback(text, streamingFilter, cancelSignal)) ?: emptyList()
            } catch (exception: Exception) {
                emptyList()
            }
            val shortTop = shortRanked.firstOrNull()
            if (shortTop != null && isScriptCompatible(filtered, scripts, shortTop.first) && shortTop.second >= 0.85f) {
                val shortMargin = shortTop.second - (shortRanked.getOrNull(1)?.second ?: 0f)
                if (shortMargin >= 0.4f) {
                    reason = "short_model_evidence"
                    ranked = shortRanked
                }
            }
        }

        if (cancelSignal()) {
            return Identification(language = null, confidence = 0f, reason = "canceled")
        }
        val top = ranked.firstOrNull()
            ?: return Identification(language = null, confidence = 0f, reason = "no_language_evidence")
        // The rejected confidence is still reported for script_conflict and the checks after it.
        if (!isScriptCompatible(filtered, scripts, top.first)) {
            return Identification(language = null, confidence = top.second, reason = "script_conflict")
        }
        // Han text without kana stays undecided between Japanese and Chinese when Chinese is
        // enabled.
        if (top.first == "jpn" && hanCount > 0 && kanaCount == 0 && "zho" in enabledSet) {
            return Identification(language = null, confidence = top.second, reason = "shared_han_text")
        }
        val runnerUp = ranked.getOrNull(1)
        val margin = top.second - (runnerUp?.second ?: 0f)
        // Example: top 0.7 with runner-up 0.45 passes the default 0.6 and 0.2 bars, but fails the
        // 0.85 bar used when preferEnglishOnAmbiguous is set.
        val requiredConfidence = if (preferEnglishOnAmbiguous) 0.85f else 0.6f
        val requiredMargin = if (preferEnglishOnAmbiguous) 0.3f else 0.2f
        if (!(top.second < requiredConfidence) && !(margin < requiredMargin)) {
            return Identification(language = top.first, confidence = top.second, reason = reason)
        }
        return Identification(language = null, confidence = top.second, reason = "uncertain")
    }

    /**
     * Returns whether any prediction for [languageCode] names a script that occurs in the text.
     * Predictions without a known script, or no predictions for the language at all, count as compatible.
     */
    private fun isScriptCompatible(
        predictions: List<Prediction>,
        scripts: Set<UnicodeScript>,
        languageCode: String,
    ): Boolean {
        // Labels the utility cannot map are compared as raw strings.
        val matching = predictions.filter { (LanguageUtils.toLanguageCode(it.label) ?: it.label) == languageCode }
        if (matching.isEmpty()) {
            return true
        }
        return matching.any { prediction ->
            // Script part of the label, after the '_' separator.
            when (val scriptTag = prediction.label.removePrefix("__label__").substringAfter('_', "")) {
                "Hans", "Hant" -> UnicodeScript.HAN in scripts
                "Jpan" -> scripts.any {
                    it == UnicodeScript.HAN || it == UnicodeScript.HIRAGANA || it == UnicodeScript.KATAKANA
                }
                else -> {
                    // UnicodeScript.forName takes full names or four-letter aliases such as Latn;
                    // unknown or empty tags throw, which runCatching turns into null, counted as
                    // compatible.
                    val script = runCatching { UnicodeScript.forName(scriptTag) }.getOrNull()
                    script == null || script in scripts
                }
            }
        }
    }

    /**
     * Sums label probabilities per enabled language code, sorted by descending score.
     * Returns null if any probability is negative or not finite.
     */
    private fun aggregateProbabilities(
        enabledSet: LinkedHashSet<String>,
        predictions: List<Prediction>,
    ): List<Pair<String, Float>>? {
        // Labels that map to no code or to a disabled one are skipped; two labels mapping to the
        // same code add up, e.g. 0.5 and 0.3 give 0.8.
        val aggregated = LinkedHashMap<String, Float>()
        predictions.forEach {
            val code = LanguageUtils.toLanguageCode(it.label)
                ?.takeIf { candidate -> candidate in enabledSet }
                ?: return@forEach

            val probability = it.probability
            if (!probability.isFinite() || probability < 0f) {
                // This return leaves aggregateProbabilities itself, since forEach is inline,
                // discarding any partial sums.
                return null
            }
            aggregated[code] = aggregated[code].orDefault() + probability
        }
        // The sort is stable, so equal totals keep the order in which codes were first seen.
        return aggregated.entries.sortedByDescending { it.value }.map { it.key to it.value }
    }

    private fun Float?.orDefault(): Float = this ?: 0f

}
