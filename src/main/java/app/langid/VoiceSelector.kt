/*
 * Picks a voice from a repository snapshot for a language tag by falling back step by step: the
 * exact language-country key, then any voice of the language, then a sibling Chinese or Norwegian
 * language, and otherwise null. With no tag it uses the device locale. matchVoiceById prefers a
 * candidate whose id equals language-country-tier.
 */
package app.langid

import tts.vocalizer.voice.VoiceEntry
import tts.vocalizer.voice.VoiceRepository
import java.util.Locale

object VoiceSelector {
    fun selectVoice(snapshot: VoiceRepository.Snapshot, targetTag: String?, voiceCountry: String?, voiceTierHint: String?): VoiceEntry? {
        if (snapshot.voices.isEmpty()) return null
        if (targetTag != null) {
            // A tag that cannot be split falls back to the device-locale default.
            val split = LanguageTags.splitLocaleTag(targetTag) ?: return selectDefaultVoice(snapshot)
            val langCode = split[0]
            // An explicit voiceCountry overrides the tag's own country.
            val ctryCode = if (voiceCountry != null) LanguageTags.normalizeCountry(voiceCountry) else split[1]
            // With no country the key ends in a hyphen, for example "eng-".
            val exactKey = "$langCode-${ctryCode ?: ""}"
            val exact = snapshot.byLanguageCountry[exactKey]
            if (!exact.isNullOrEmpty()) {
                matchVoiceById(langCode, ctryCode, voiceTierHint, exact)?.let { return it }
            }
            val langVoices = snapshot.byLanguage[langCode]
            if (!langVoices.isNullOrEmpty()) {
                // The country is dropped here, so the tier id is matched without it.
                matchVoiceById(langCode, null, voiceTierHint, langVoices)?.let { return it }
            }
            // Chinese variants stand in for each other.
            val alt = when (langCode) {
                "zho" -> "yue"
                "yue" -> "zho"
                else -> null
            }
            if (alt != null) {
                // Sibling fallbacks take the first voice and ignore the tier hint.
                snapshot.byLanguage[alt]?.firstOrNull()?.let { return it }
            }
            // Both written forms of Norwegian stand in for each other.
            if (langCode == "nob" || langCode == "nno") {
                val other = if (langCode == "nob") "nno" else "nob"
                snapshot.byLanguage[other]?.firstOrNull()?.let { return it }
            }
            return null
        }
        return selectDefaultVoice(snapshot)
    }

    fun selectDefaultVoice(snapshot: VoiceRepository.Snapshot): VoiceEntry? {
        if (snapshot.voices.isEmpty()) return null
        val current = Locale.getDefault()
        // A device locale without a usable language, such as the root locale, goes straight to
        // the first voice, since selectVoice would come back here for a tag it cannot split.
        val language = runCatching { current.isO3Language }.getOrNull()?.takeIf { LanguageTags.splitLocaleTag(it) != null }
            ?: return snapshot.voices.first()
        // A language with no match still yields the first voice rather than null.
        return selectVoice(snapshot, language, runCatching { current.isO3Country }.getOrNull(), null) ?: snapshot.voices.first()
    }

    fun matchVoiceById(langCode: String, ctryCode: String?, tierHint: String?, candidates: List<VoiceEntry>): VoiceEntry? {
        if (!tierHint.isNullOrEmpty()) {
            val tail = "$langCode-${ctryCode ?: ""}-$tierHint"
            // For example, eng, null and premium give eng--premium, which collapses to
            // eng-premium; eng, USA and premium give eng-usa-premium.
            val lower = tail.replace("--", "-").lowercase(Locale.ROOT)
            candidates.firstOrNull { it.id.lowercase(Locale.ROOT) == lower }?.let { return it }
        }
        return candidates.firstOrNull()
    }
}
