/*
 * Renders a lazy-list item whose untyped arguments are cast according to kind. With kind 0, each
 * voice becomes an id paired with a label made of its language name and display name.
 * AppUtils.SelectionGroup then receives these options, the draft's allVoices value, its selected
 * ids, a reset action and a voices setter. Any other kind passes subject and holder to
 * VoiceAdjustmentRow as one voice and its settings.
 */
package app.voice.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import app.voice2.VoiceSettings
import tts.vocalizer.support.AppUtils
import tts.vocalizer.voice.VoiceEntry

// kind 0: voice selection list; kind 1: adjustment row for one voice.
class VoiceListItem(private val subject: Any, private val kind: Int, private val holder: Any) {

    @Suppress("UNCHECKED_CAST")
    @Composable
    fun LazyItemScope.content() {
        if (kind == 0) {
            // The list cast is unchecked, so a list of another element type fails only when map
            // reads an element.
            val availableVoiceOptions = (subject as List<VoiceEntry>)
                .map { voice -> voice.id to "${getLanguageName(voice.lang3)} · ${voice.voiceDisplayName()}" }
            val listState = holder as MutableState<UserDictionaryDraft>
            val selecting = listState.value.allVoices
            val selectedIds = listState.value.voices
            val onAction = remember { ResetStateAction(listState as MutableState<Any?>, 16) }
            val onItemChange = remember { onDraftVoicesChanged(listState) }
            AppUtils.SelectionGroup(
                "声音",
                availableVoiceOptions,
                selecting,
                selectedIds,
                onAction,
                onItemChange
            )
            return
        }
        VoiceAdjustmentRow(subject as VoiceEntry, holder as VoiceSettings)
    }
}
