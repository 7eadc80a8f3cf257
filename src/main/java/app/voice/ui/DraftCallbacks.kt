/*
 * These factories turn UI events into writes on MutableState holders, so Compose recomposes with
 * the new draft or entry id.
 */
package app.voice.ui

import androidx.compose.runtime.MutableState
import app.dictionary.UserDictionaryEntry

/**
 * Only the entry's id is stored, not the entry itself.
 */
internal fun onDraftIdChanged(state: MutableState<String?>) = { entry: UserDictionaryEntry ->
    state.value = entry.id
}

internal fun onDraftChanged(state: MutableState<UserDictionaryDraft>) = { draft: UserDictionaryDraft ->
    state.value = draft
}

// An empty selection means the rule applies to all voices.
internal fun onDraftVoicesChanged(state: MutableState<UserDictionaryDraft>) = { selected: Set<String> ->
    state.value = state.value.copy(allVoices = selected.isEmpty(), voices = selected)
}
