package N1

import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import app.voice2.VoiceCatalogVoice

/**
 * Semantics blocks and a sort key of the settings screen, by kind: 15 and 16 the step buttons' "−"
 * and "+" glyphs (cleared: their buttons say what they do), 20 the model-deletion status (announced
 * politely as it changes), 27 a dialog title (a heading), 29 a catalog voice's sort key (voices
 * whose language is known before those whose language was inferred).
 */
class j_2(private val kind: Int) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? = when (kind) {
        20 -> (p1 as SemanticsPropertyReceiver).liveRegion = LiveRegionMode.Polite
        27 -> (p1 as SemanticsPropertyReceiver).heading()
        29 -> (p1 as VoiceCatalogVoice).languageInferred
        else -> Unit
    }
}
