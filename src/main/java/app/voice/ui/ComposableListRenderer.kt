/*
 * Draws one item of a lazy list, and the kind field decides what kind of item it is. Kind 0 shows
 * a user dictionary entry as a DictionaryEntryRow with two remembered actions. Any other kind
 * shows a row of voice package items that are spaced 8 dp apart. The data, extra, callback and
 * context fields are cast to different types depending on the kind, so the caller must fill them
 * to match the kind it passes.
 */
package app.voice.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.voice2.VoiceCatalogVoice
import dictionary.DictionaryEntryRow
import kotlin.jvm.internal.Lambda
import app.dictionary.UserDictionaryEntry
import tts.vocalizer.VocalizerApp
import app.voice.VoicePackageItem

class ComposableListRenderer(
    val items: List<*>,
    val data: Any?,
    val extra: Any?,
    val callback: Function1<*, *>?,
    val context: Any?,
    val kind: Int
) : Lambda<Unit>(4), @Composable (LazyItemScope, Int) -> Unit {


    @Composable
    override fun invoke(
        p1: LazyItemScope,
        p2: Int
    ) {

        // Only kind 0 is a dictionary entry; every other value falls through to the voice row
        // branch below.
        if (kind == 0) {

            val entry = items[p2] as UserDictionaryEntry

            val onDelete = callback as ActionClickHandler

            // Keying remember on both the handler and the entry rebuilds the action only when
            // either one changes, so recomposition reuses the same object.
            val deleteLambda =
                remember(onDelete, entry) { ItemAction(onDelete, 0, entry) }

            val drafts = context as (UserDictionaryEntry) -> Unit

            val pronLambda =
                remember(drafts, entry) { ItemAction(drafts, 1, entry) }

            DictionaryEntryRow(
                entry,
                data as List<*>,
                extra as List<*>,
                deleteLambda,
                pronLambda
            )

            return
        }

        // For this kind, each list item is itself a list of voices that makes one row.
        val row =
            items[p2] as List<VoiceCatalogVoice>

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement =
                Arrangement.spacedBy(8.dp),
            verticalAlignment =
                Alignment.CenterVertically
        ) {

            row.forEach { voice ->

                val app = extra as VocalizerApp

                // Each voice gets weight 1f, so all slots in the row share the width equally.
                VoicePackageItem(
                    voice,
                    data as Map<*, *>,

                    T.p_2.of(Modifier.weight(1f)),

                    remember(voice) {
                        ItemAction(
                            voice,
                            3,
                            context
                        )
                    },

                    remember(app, callback) {
                        DownloadCancelAction(
                            app,
                            0,
                            callback
                        )
                    },
                    H.p_2.of(currentComposer),
                    0
                )
            }

            // Pad the row up to three slots.
            repeat(3 - row.size) {

                // For example, a row of two voices adds one weighted spacer, so each item keeps
                // one third of the width; a row of three or more voices adds none.
                Spacer(
                    modifier =
                        Modifier.weight(1f)
                )
            }
        }
    }
}
