/*
 * Renders one of four pieces of the voice picker, chosen by caseIndex, from four untyped slots
 * whose meaning changes per case. Each branch casts value, extra, extra2 and extra3 to the types
 * it needs, so a caller that passes the wrong kind for its case gets a ClassCastException during
 * composition. Click handlers are built inside remember, keyed on the inputs they capture, so
 * recomposition reuses the same lambda until one of those inputs changes. Results leave only
 * through the supplied callbacks, VoiceSettings and the MutableIntState.
 */
package app.voice.ui

import E.k1_2
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import app.voice2.VoiceSettings
import tts.vocalizer.voice.VoiceEntry

/**
 * Voice picker content: a clickable title/subtitle row (0), the select button (1),
 * a voice entry row (2) and the number-reading language selector (any other index).
 */
class VoiceListComposable(private val value: Any?, private val extra: Any?, private val extra2: Any?, private val extra3: Any?, private val caseIndex: Int) {
    @Suppress("UNCHECKED_CAST")
    @Composable
    operator fun invoke(scope: Any) {
        when (caseIndex) {
            0 -> {
                // The clickable modifier comes before padding, so the touch target and button role
                // cover the whole padded row, which is at least 56dp tall. The semantics block is
                // remembered with no keys, so it is built once for this slot.
                val modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 56.dp)
                    .clickable(role = Role.Button, onClick = value as () -> Unit)
                    .testTag(extra as String)
                    .semantics(properties = remember { SettingsCallbacks(16) as SemanticsPropertyReceiver.() -> Unit })
                    .padding(horizontal = 16.dp, vertical = 12.dp)
                Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(extra2 as String)
                        // A null subtitle shows only the title line.
                        val subtitle = extra3 as String?
                        if (subtitle != null) {
                            Text(subtitle, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
            1 -> {
                val entry = value as VoiceEntry?
                // Selectable only when an entry is chosen and the screen is not busy.
                val enabled = entry != null && !(extra3 as State<EngineUiState>).value.refreshing
                val onSelect = extra as (Any?) -> Any?
                val picker = extra2 as SpeechPreviewer
                // The action is rebuilt whenever the entry, the callback or the previewer changes,
                // so it always holds the entry currently shown. It is also built when entry is
                // null, and the enabled flag is passed next to it.
                val onClick = remember(entry, onSelect, picker) { VoiceEntryAction(entry, onSelect, picker) }
                k1_2.e(onClick, Modifier.heightIn(min = 48.dp), enabled) { LanguageSettingsContent.TrySpeakerButton(this) }
            }
            2 -> {
                val onSelect = extra2 as (Any?) -> Any?
                val picker = extra3 as SpeechPreviewer
                val entry = value as VoiceEntry
                // This uses the same action class as the select button, but the callback and
                // previewer come first and the entry comes last.
                val onClick = remember(onSelect, picker, entry) { VoiceEntryAction(onSelect, picker, entry) }
                VoiceEntryItem(entry, extra as VoiceSettings, onClick)
            }
            else -> {
                // Two fixed options lead the list, one with an empty key and one keyed "@context".
                // Each added language code follows, paired with its display name, so value ["en"]
                // yields three options.
                val list = listOf<Pair<String, String>>(
                    "" to "跟随首选语言",
                    "@context" to "跟随上一段文本",
                ) + (value as List<String>).map { it to getLanguageName(it) }
                val selected = extra as String
                // Keys that are not in the option list are shown with a "not added" suffix.
                val selectedLabel = list.firstOrNull { it.first == selected }?.second
                    ?: (getLanguageName(selected) + "（未添加）")
                val viewModel = extra2 as VoiceSettings
                // This is keyed on viewModel alone. The MutableIntState from extra3 is captured at
                // first composition, and a different state object passed later is not used until
                // viewModel changes.
                val onOptionSelected = remember(viewModel) { PreferenceSaver(viewModel, extra3 as MutableIntState, 2) }
                LanguageDropdown("数字朗读语言", selectedLabel, list, selected, "number-voice", onOptionSelected)
            }
        }
    }
}
