package app.download

import androidx.compose.runtime.MutableState
import app.dictionary.UserDictionaryEntry
import app.dictionary.UserDictionaryStore

/**
 * The rule deletion's confirm button (kind 1, the one its dialog builds): [entry] leaves [store],
 * [entries] shows the store's list again and the pending deletion [pendingState] closes; a failed
 * write reaches [onMessage] as its message, as the editor's save reports one.
 */
class DeleteEntryAction(
    private val pendingState: MutableState<Any?>,
    private val entry: UserDictionaryEntry,
    private val store: UserDictionaryStore,
    private val onMessage: Function1<Any?, Any?>,
    private val entries: MutableState<Any?>,
    private val kind: Int,
) : G1.a_2<Any?> {
    override fun a(): Any? {
        try {
            store.update(store.getEntries().filter { it.id != entry.id })
            entries.value = store.getEntries()
        } catch (error: Throwable) {
            onMessage(error.message ?: error.toString())
        }
        pendingState.value = null
        return Unit
    }
}
