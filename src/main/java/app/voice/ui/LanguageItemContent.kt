/*
 * Renders one row of a lazy language list: the row index picks a language name, which is shown as
 * a full-width card. The shared states and voice maps are held as loosely typed values and cast to
 * their concrete types only when a row is composed, then handed with the name to LanguageItemBody,
 * whose content() draws the card's body.
 */
package app.voice.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import app.voice2.VoiceCatalogSnapshot
import java.util.SortedMap
import tts.vocalizer.voice.VoiceEntry

/** Lazy list item that shows one language as a full-width card. */
class LanguageItemContent(
    private val languageNames: List<String>,
    private val expandedState: MutableState<Any?>,
    private val selectionState: MutableState<Any?>,
    private val sortedVoices: SortedMap<String, Any?>,
    private val voiceMap: Map<String, Any?>,
    private val downloadState: MutableState<Any?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within languageNames, or the list lookup throws before anything is
        // drawn.
        val languageName = languageNames[index]
        Card(
            modifier = Modifier.fillMaxWidth()
        ) {
            // Every row passes the same state objects, so a change made from one row's body is
            // seen by all rows that read them.
            LanguageItemBody(
                languageName,
                expandedState as MutableState<String?>,
                selectionState as MutableState<String?>,
                sortedVoices as SortedMap<String, List<VoiceEntry>>,
                voiceMap as Map<String, String>,
                downloadState as MutableState<VoiceCatalogSnapshot?>
            ).content()
        }
    }
}
