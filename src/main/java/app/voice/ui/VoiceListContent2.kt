/*
 * Draws one row of a lazy voice grid. The index selects a list of voices that has already been
 * grouped into rows, and each voice gets an equal-width VoiceEntryActions cell with select,
 * play-sample and download callbacks. The callbacks are remembered per voice, so recomposition
 * reuses the same objects while their keys stay unchanged.
 */
package app.voice.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.voice2.VoiceSettings
import tts.vocalizer.voice.VoiceEntry

internal class VoiceListContent2(
    private val voices: List<List<VoiceEntry>>,
    private val selectedVoice: VoiceEntry?,
    private val voiceState: VoiceSettings,
    private val onVoiceAction: (Any?) -> Any?,
    private val playingState: MutableState<VoiceEntry?>,
    private val downloadingState: MutableState<VoiceEntry?>,
    private val progressState: MutableIntState,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be in range of voices, or the lookup throws.
        val rowVoices = voices[index]
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            for (rowVoice in rowVoices) {
                // Matching is by id, so another instance with the same id still shows as selected.
                // A null selection marks no cell.
                val isSelected = selectedVoice?.id == rowVoice.id
                // The keys include onVoiceAction, so a new callback from the caller rebuilds this
                // action instead of keeping the old one.
                val actions = remember(voiceState, rowVoice, onVoiceAction) {
                    ApplyVoiceAction(voiceState, rowVoice, onVoiceAction as Function1<Any?, Any?>, progressState as voiceimport.Counter)
                }
                val playVoice = remember(playingState, rowVoice) {
                    SetVoiceIdAction(rowVoice, playingState as MutableState<Any?>, 0)
                }
                val downloadVoice = remember(downloadingState, rowVoice) {
                    // Uses the same action type as the play callback, but with downloadingState
                    // and flag 1.
                    SetVoiceIdAction(rowVoice, downloadingState as MutableState<Any?>, 1)
                }
                VoiceEntryActions(
                    voice = rowVoice,
                    isSelected = isSelected,
                    modifier = Modifier.weight(1f),
                    onSelect = actions,
                    onPlaySample = playVoice,
                    onDownload = downloadVoice,
                )
            }
            // Fill the rest of the row with empty cells so every row holds three.
            repeat(3 - rowVoices.size) {
                // A row of 2 voices gets 1 spacer, so each of the 3 weighted slots takes a third
                // of the width. With 3 or more voices the count is zero or negative, and repeat
                // adds nothing.
                Spacer(modifier = Modifier.weight(1f))
            }
        }
    }
}
