/*
 * Renders one lazy-list item about language detection, in a shape chosen by which constructor
 * built it. The settings constructor (kind 0) shows a switch row whose change goes through a
 * PreferenceSaver of kind 0, which writes the auto-detect flag and bumps prefsState. The app
 * constructor (kind 1) shows LanguageDetectionSection with an IntStateAction built on the same
 * counter. Each shape reads only the fields its own constructor set; the other shape's field stays
 * null.
 */
package app.voice.ui

import actions.IntStateAction
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import app.voice2.VoiceSettings
import tts.vocalizer.VocalizerApp

class DetectionSettingsItem {
    constructor(
        enabled: Boolean,
        hasLanguages: Boolean,
        settings: VoiceSettings,
        prefsState: MutableIntState
    ) {
        kind = 0
        this.enabled = enabled
        this.hasLanguages = hasLanguages
        this.settings = settings
        this.prefsState = prefsState
        app = null
    }

    constructor(
        app: VocalizerApp,
        enabled: Boolean,
        hasLanguages: Boolean,
        prefsState: MutableIntState
    ) {
        kind = 1
        this.app = app
        this.enabled = enabled
        this.hasLanguages = hasLanguages
        this.prefsState = prefsState
        settings = null
    }

    private val kind: Int
    private val settings: VoiceSettings?
    private val enabled: Boolean
    private val hasLanguages: Boolean
    private val prefsState: MutableIntState
    private val app: VocalizerApp?

    @Composable
    fun LazyItemScope.content() {
        if (kind == 0) {
            // Kept across recompositions until the settings object changes; the !! holds because
            // kind 0 always comes with settings.
            val onChange = remember(settings) {
                PreferenceSaver(settings!!, prefsState, 0)
            }
            SwitchSettingRow(
                "language-detection-enabled",
                "语言检测",
                2131034121,
                enabled,
                !hasLanguages,
                onChange
            )
            return
        }
        val onDismiss = remember { IntStateAction(2, prefsState) }
        // The section is shown enabled only when detection is on and hasLanguages is false.
        LanguageDetectionSection(
            app = app!!,
            enabled = enabled && !hasLanguages,
            forceRestart = onDismiss
        )
    }
}
