/*
 * Puts three unrelated calls behind one two-argument function selected by kind, and each kind
 * reads the constructor fields as different types. Kind 0 runs the service's protected
 * normalization with p1 as the text and p2 as an Int offset. Kind 1 renders ChoiceList, and any
 * other kind renders VoicePanel; both take p1 as the Composer and return Unit.
 */
package app.tts.service

import androidx.compose.runtime.Composer
import runtime.Flags.updateChangedFlags
import app.langid.AnnotatedText
import app.voice2.VoiceItem
import app.voice2.VoiceSettings
import options.DisplayOptions
import panels.VoicePanel
import lookup.DictionaryResult
import selection.SelectionState
import tts.vocalizer.TtsService
import widgets.ChoiceList

class TaskAction(
    private val kind: Int,
    private val service: Any?,
    private val text: Any?,
    private val settings: Any?,
    private val resolver: Any?,
    private val callback: Any?,
) : (Any, Any) -> Any {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any, p2: Any): Any = when (kind) {
        // The fields must be built with types that match kind, because each cast throws
        // ClassCastException on a mismatch.
        0 -> (service as TtsService).normalizeProtected(p1 as AnnotatedText,
            p2 as Int, text as String, settings as VoiceSettings,
            resolver as DictionaryResult, callback as SynthesisState)
        1 -> {
            ChoiceList(service as SelectionState, text as List<*>, settings as List<*>,
                resolver as () -> Unit, callback as () -> Unit,
                p1 as Composer, updateChangedFlags(1))
            Unit
        }
        else -> {
            VoicePanel(service as VoiceItem, text as Map<*, *>, settings as DisplayOptions,
                resolver as () -> Unit, callback as (Any?) -> Unit,
                p1 as Composer, updateChangedFlags(49))
            Unit
        }
    }
}
