/*
 * Clears catalogState before filtering on Dispatchers.Default, so the state holds an empty list
 * rather than the previous result while filtering runs. An empty catalog simply stays cleared.
 */
package app.voice.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.voice2.VoiceCatalogVoice
import tts.vocalizer.voice.VoiceEntry

suspend fun loadCatalogStateCoroutine(catalogState: H.o0_2, catalog: List<VoiceCatalogVoice>, installed: List<VoiceEntry>) {
    if (catalog.isEmpty()) {
        catalogState.value = emptyList<VoiceCatalogVoice>()
        return
    }
    catalogState.value = emptyList<VoiceCatalogVoice>()
    val filtered = withContext(Dispatchers.Default) { filterUninstalledCoroutine(catalog, installed) }
    catalogState.value = filtered
}
