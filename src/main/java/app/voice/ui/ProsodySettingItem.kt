/*
 * Shows a single switch row that lets the system control speech rate and pitch. Its checked value
 * comes from the enabled flag given at construction, not from prosodyState.
 */
package app.voice.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import app.langid.SettingsActionHandler
import app.voice2.VoiceSettings

internal class ProsodySettingItem(
    private val enabled: Boolean,
    private val voiceSettings: VoiceSettings,
    private val prosodyState: MutableState<Boolean>,
    private val stateListener: H.f0_2,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        SwitchSettingRow(
            tag = "system-tts-prosody",
            title = "允许系统控制语速和音高",
            iconRes = 2131034128,
            checked = enabled,
            onCheckedChange = remember(voiceSettings, prosodyState) {
                // The remember is keyed on voiceSettings and prosodyState only, so the handler
                // keeps the stateListener it first captured until one of those keys changes.
                SettingsActionHandler(voiceSettings, stateListener, prosodyState, 3)
            },
        )
    }
}
