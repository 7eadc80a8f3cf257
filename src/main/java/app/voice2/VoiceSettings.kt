/*
 * Reads and writes voice, detection and pronunciation settings in two private SharedPreferences
 * files. voicePrefs is the main store, and enginePrefs is touched only for its autolang flag.
 * Several getters fall back to older keys when the current key is missing; for punctuation and
 * number language they write the migrated value back. The system prosody flag and auto-detection
 * exclude each other: turning prosody on clears detection in both files, and detection reads as
 * off while prosody is set. Some read-then-write methods synchronize on voicePrefs.
 */
package app.voice2

import android.content.Context
import app.langid.LanguageTags
import scrolling.HdrPackageParser
import tts.vocalizer.voice.VoiceEntry
import java.util.Collections

class VoiceSettings(context: Context) {
    val voicePrefs = context.getSharedPreferences("sv_voice_settings", Context.MODE_PRIVATE)
    val enginePrefs = context.getSharedPreferences("sv_engine", Context.MODE_PRIVATE)

    /**
     * Prosody wins first; otherwise the newer detection/enabled key decides when present, and only
     * without it the engine autolang flag is read.
     */
    fun isAutoDetectEnabled(): Boolean {
        return !voicePrefs.getBoolean("pronunciation/system_tts_prosody", false) &&
                if (voicePrefs.contains("detection/enabled")) {
                    voicePrefs.getBoolean("detection/enabled", false)
                } else {
                    enginePrefs.getBoolean("autolang", false)
                }
    }

    /**
     * Both files get the same value, so the fallback in isAutoDetectEnabled can never disagree
     * with the newer key; with prosody on, true is stored as false.
     */
    fun setAutoDetectEnabled(enabled: Boolean) {
        synchronized(voicePrefs) {
            val effectiveEnabled = enabled && !voicePrefs.getBoolean("pronunciation/system_tts_prosody", false)
            voicePrefs.edit().putBoolean("detection/enabled", effectiveEnabled).apply()
            enginePrefs.edit().putBoolean("autolang", effectiveEnabled).apply()
        }
    }

    fun getDetectionLanguages(default: Collection<String>): Set<String> {
        // The caller's default applies only when the key was never written; a stored empty set
        // stays empty.
        val stored = if (voicePrefs.contains("detection/languages")) {
            voicePrefs.getStringSet("detection/languages", emptySet()).orEmpty()
        } else {
            default
        }
        return Collections.unmodifiableSet(HdrPackageParser.leadingHeaderWords(stored))
    }

    fun getNumberMode(): Int {
        return when {
            // 0 means off; other stored values clamp to 2..16, so 1 reads as 2 and 20 as 16.
            voicePrefs.contains("pronunciation/number_threshold") -> {
                val threshold = voicePrefs.getInt("pronunciation/number_threshold", 4)
                if (threshold == 0) 0 else threshold.coerceIn(2, 16)
            }
            // The legacy number_mode value 1 maps to threshold 2; any other legacy value, or no
            // key at all, gives 0.
            voicePrefs.contains("pronunciation/number_mode") && voicePrefs.getInt("pronunciation/number_mode", 0) == 1 -> 2
            else -> 0
        }
    }

    fun getPunctuationMode(): Int {
        synchronized(this.voicePrefs) {
            if (this.voicePrefs.contains("pronunciation/punctuation_mode")) {
                val rawMode = this.voicePrefs.getInt("pronunciation/punctuation_mode", 1)
                // Only 0, 1, 3 and 4 are kept; 2 or any other stored value becomes 1 and is
                // written back.
                val mode = if (rawMode == 0 || rawMode == 1 || rawMode == 3 || rawMode == 4) {
                    rawMode
                } else {
                    1
                }
                if (mode != rawMode) {
                    setPunctuationMode(mode)
                }
                return mode
            }
            // Without the current key the mode comes from legacy keys: disabled gives 0, level 3
            // or 4 passes through, and any other level, including the default 2, gives 1.
            val hasLegacy = this.voicePrefs.contains("pronunciation/punctuation_enabled") || this.voicePrefs.contains("pronunciation/punctuation_level")
            val enabled = this.voicePrefs.getBoolean("pronunciation/punctuation_enabled", true)
            val legacyMode = if (!enabled) 0 else when (this.voicePrefs.getInt("pronunciation/punctuation_level", 2)) {
                3 -> 3
                4 -> 4
                else -> 1
            }
            // Migrated only when a legacy key existed, so a fresh install writes nothing and reads
            // 1.
            if (hasLegacy) {
                setPunctuationMode(legacyMode)
            }
            return legacyMode
        }
    }

    fun trySetSystemProsody(enabled: Boolean, disableAutoDetect: Boolean): Boolean {
        synchronized(this.voicePrefs) {
            // Enabling prosody while auto-detection is on is refused, with nothing written, unless
            // the caller allows detection to be switched off; disabling prosody always succeeds
            // and does not restore detection.
            if (enabled && this.isAutoDetectEnabled() && !disableAutoDetect) {
                return false
            }
            val editor = this.voicePrefs.edit().putBoolean("pronunciation/system_tts_prosody", enabled)
            if (enabled) {
                editor.putBoolean("detection/enabled", false)
            }
            editor.apply()
            // The engine flag is cleared too, because isAutoDetectEnabled can fall back to it.
            if (enabled) {
                this.enginePrefs.edit().putBoolean("autolang", false).apply()
            }
            return true
        }
    }

    fun getNumberLanguage(): String {
        val saved = voicePrefs.getString("detection/number_language", "").orEmpty()
        if (saved.isNotEmpty() || saved == NUMBER_LANGUAGE_CONTEXT) return saved
        // A key that is present but empty is migrated to the context marker, so only a missing key
        // returns an empty string.
        if (voicePrefs.contains("detection/number_language")) {
            voicePrefs.edit().putString("detection/number_language", NUMBER_LANGUAGE_CONTEXT).apply()
            return NUMBER_LANGUAGE_CONTEXT
        }
        return ""
    }

    fun getPreferredLanguage(): String {
        // A missing or empty value both read as zho.
        return voicePrefs.getString("detection/preferred", "").orEmpty().ifEmpty { "zho" }
    }

    /**
     * Values are always rounded to their steps. Per-voice keys that are missing take the
     * TtsSettings.DEFAULT values.
     */
    fun getVoiceParams(voiceId: String): TtsSettings {
        val defaults = TtsSettings.DEFAULT
        // Each field has its own per-voice key, so voices share no values; the speed field is
        // stored under speed_boost.
        return TtsSettings(
            true,
            voicePrefs.getInt("$voiceId/rate", defaults.rate),
            voicePrefs.getInt("$voiceId/pitch", defaults.pitch),
            voicePrefs.getInt("$voiceId/volume", defaults.volume),
            voicePrefs.getInt("$voiceId/speed_boost", defaults.speed),
        )
    }

    fun getVoiceForLanguage(language: String): String {
        val property = "language/$language/voice"
        val direct = voicePrefs.getString(property, "").orEmpty()
        if (direct.isNotEmpty()) return direct

        // The normalized code is tried only when normalization changes the input; when neither key
        // is set the result is empty.
        val normalized = HdrPackageParser.normalizeLanguageCode(language)
        return if (normalized != language) {
            voicePrefs.getString("language/$normalized/voice", "").orEmpty()
        } else {
            ""
        }
    }

    fun removeVoices(voiceIds: Set<String>) {
        if (voiceIds.isEmpty()) return
        val editor = voicePrefs.edit()
        var changed = false
        // Only string values under keys ending in /voice are removed, so every language mapping
        // that selects a removed voice is cleared; nothing is written when none matched.
        for ((key, value) in voicePrefs.all) {
            val selectedId = value as? String ?: continue
            if (selectedId in voiceIds && key.endsWith("/voice")) {
                editor.remove(key)
                changed = true
            }
        }
        if (changed) editor.apply()
    }

    fun setDetectionLanguages(languages: Collection<String>) {
        // Once stored, even an empty set replaces the default in getDetectionLanguages.
        voicePrefs.edit().putStringSet("detection/languages", HdrPackageParser.leadingHeaderWords(languages)).apply()
    }

    /**
     * Zero or negative stores 0; positive values clamp to 2..16, e.g. 1 becomes 2. The legacy
     * number_mode key is dropped, so getNumberMode reads the threshold alone.
     */
    fun setNumberThreshold(threshold: Int) {
        voicePrefs.edit()
            .putInt("pronunciation/number_threshold", threshold.takeIf { it > 0 }?.coerceIn(2, 16) ?: 0)
            .remove("pronunciation/number_mode")
            .apply()
    }

    fun setPunctuationMode(mode: Int) {
        voicePrefs.edit()
            .putInt("pronunciation/punctuation_mode", mode)
            .putBoolean("pronunciation/punctuation_enabled", mode != 0)
            .also {
                // The legacy enabled flag and level follow the mode; mode 0 leaves an existing
                // level as it is and writes 1 only when none exists.
                if (mode != 0) {
                    it.putInt("pronunciation/punctuation_level", mode)
                } else if (!voicePrefs.contains("pronunciation/punctuation_level")) {
                    it.putInt("pronunciation/punctuation_level", 1)
                }
            }
            .apply()
    }

    fun setPreferredLanguage(language: String?) {
        val editor = voicePrefs.edit()
        // Only the first part of the split tag is kept; if the split yields nothing an empty
        // string is stored, which getPreferredLanguage reads as zho.
        val primary = LanguageTags.splitLocaleTag(language)?.getOrNull(0)
        editor.putString("detection/preferred", primary.orEmpty()).apply()
    }

    fun setVoiceParams(voiceId: String, params: TtsSettings) {
        voicePrefs.edit().apply {
            putInt("$voiceId/rate", params.rate)
            putInt("$voiceId/pitch", params.pitch)
            putInt("$voiceId/volume", params.volume)
            putInt("$voiceId/speed_boost", params.speed)
        }.apply()
    }

    /**
     * Writes under both the raw and the normalized code, so getVoiceForLanguage finds the voice
     * through either; commit writes synchronously, unlike the apply used elsewhere.
     */
    fun setVoiceForLanguage(voice: VoiceEntry) {
        val language = voice.lang3
        val normalized = HdrPackageParser.normalizeLanguageCode(language)
        voicePrefs.edit()
            .putString("language/$language/voice", voice.id)
            .putString("language/$normalized/voice", voice.id)
            .commit()
    }

    private companion object {
        const val NUMBER_LANGUAGE_CONTEXT = "@context"
    }
}
