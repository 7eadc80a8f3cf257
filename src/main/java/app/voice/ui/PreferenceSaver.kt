/*
 * Turns one untyped callback argument into a write to VoiceSettings or its voicePrefs store, with
 * the kind fixed at construction choosing the setting. Kinds 0 and 1 use VoiceSettings setters,
 * kinds 2 and 5 to 7 edit preference keys directly, kind 3 limits a punctuation mode and kind 4
 * sets a number threshold. Any other kind writes the startup-scan flag. Every branch ends by
 * raising refreshState by one, so readers of that counter see a new value after each write.
 */
package app.voice.ui

import androidx.compose.runtime.MutableIntState
import app.voice2.VoiceSettings

// Writes one setting per kind, then bumps the refresh counter.
class PreferenceSaver(
    private val settings: VoiceSettings,
    private val refreshState: MutableIntState,
    private val kind: Int
) : (Any?) -> Unit {
    /**
     * p1 is cast to the type its kind expects; a mismatched argument throws ClassCastException
     * before anything is written or counted.
     */
    override fun invoke(p1: Any?) {
        when (kind) {
            0 -> {
                settings.setAutoDetectEnabled(p1 as Boolean)
                setRefreshCount(refreshState, refreshState.intValue + 1)
            }
            1 -> {
                settings.setPreferredLanguage(p1 as String)
                setRefreshCount(refreshState, refreshState.intValue + 1)
            }
            2 -> {
                val tag = p1 as String
                val editor = settings.voicePrefs.edit()
                // An empty tag removes the key rather than storing an empty string.
                if (tag == "") {
                    editor.remove("detection/number_language")
                } else {
                    editor.putString("detection/number_language", tag)
                }
                editor.apply()
                setRefreshCount(refreshState, refreshState.intValue + 1)
            }
            3 -> {
                val mode = p1 as Int
                // The mode write runs while holding the voicePrefs object's monitor.
                synchronized(settings.voicePrefs) {
                    // Unknown modes fall back to 1.
                    settings.setPunctuationMode(
                        when (mode) {
                            // For example, mode 2 or 7 is stored as 1, while mode 4 stays 4.
                            0, 1, 3, 4 -> mode
                            else -> 1
                        }
                    )
                }
                setRefreshCount(refreshState, refreshState.intValue + 1)
            }
            4 -> {
                val value = p1 as Int
                if (value == 0) {
                    settings.setNumberThreshold(0)
                } else {
                    settings.setNumberThreshold(value)
                }
                setRefreshCount(refreshState, refreshState.intValue + 1)
            }
            5 -> {
                settings.voicePrefs.edit()
                    .putBoolean("pronunciation/single_letter_preferred", p1 as Boolean)
                    .apply()
                setRefreshCount(refreshState, refreshState.intValue + 1)
            }
            6 -> {
                settings.voicePrefs.edit()
                    .putBoolean("pronunciation/english_symbol_preferred", p1 as Boolean)
                    .apply()
                setRefreshCount(refreshState, refreshState.intValue + 1)
            }
            7 -> {
                settings.voicePrefs.edit()
                    .putBoolean("pronunciation/emoji_enabled", p1 as Boolean)
                    .apply()
                setRefreshCount(refreshState, refreshState.intValue + 1)
            }
            else -> {
                // Every kind below 0 or above 7 lands here and writes the startup-scan flag.
                settings.voicePrefs.edit()
                    .putBoolean("ui/startup_scan", p1 as Boolean)
                    .apply()
                setRefreshCount(refreshState, refreshState.intValue + 1)
            }
        }
    }
}
