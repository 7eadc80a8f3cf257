/*
 * Updates dictionary-draft state when a selection changes, with kind picking the behaviour. Kind 0
 * flips the Boolean held in state when voices is non-empty, ignoring the value of the Boolean it
 * receives. Any other kind takes a set of selected languages and filters voices through
 * AppUtils.filterVoices. It then writes back a copy of the UserDictionaryDraft with the new
 * language choice and a voice set rebuilt from the ids that remain.
 */
package app.voice.ui

import androidx.compose.runtime.MutableState
import tts.vocalizer.support.AppUtils
import tts.vocalizer.voice.VoiceEntry

class VoiceSelectionHandler(
    val voices: List<*>,
    val state: MutableState<Any?>,
    val kind: Int
) : Function1<Any?, Any?> {

    override fun invoke(p1: Any?): Any {
        when (kind) {
            0 -> {
                p1 as Boolean
                if (voices.isNotEmpty()) {
                    state.value = !getBooleanValue(state)
                }
            }
            else -> {
                val selectedLangs = p1 as Set<*>
                // An empty selection counts as all languages: {} stores allLanguages as true and
                // {"en"} stores it as false. The set and that flag both go to filterVoices.
                val isAllLanguages = selectedLangs.isEmpty()
                val filtered = AppUtils.filterVoices(voices, isAllLanguages, selectedLangs)
                val ids = ArrayList<String>(u1.o_2.s0(filtered))
                for (voice in filtered as Iterable<VoiceEntry>) {
                    ids.add(voice.id)
                }
                val validIds = u1.m_2.b1(ids)
                val currentState = state
                val draftCollection = currentState.value as UserDictionaryDraft
                // Keep only the selected voices that still match the chosen languages.
                val newSelected = if (draftCollection.allVoices) {
                    u1.w_2.d
                } else {
                    u1.m_2.I0(draftCollection.voices, validIds)
                }
                currentState.value = draftCollection.copy(
                    allLanguages = isAllLanguages,
                    languages = selectedLangs as Set<String>,
                    voices = newSelected as Set<String>
                )
            }
        }
        return Unit
    }
}
