/*
 * Fetches the catalog snapshot on the IO dispatcher, then stores it in catalog in the caller's
 * context. Downloader is notified only after that, once the state holds the snapshot.
 */
package app.voice.ui

import androidx.compose.runtime.MutableState
import android.app.Activity
import download.Downloader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.voice2.VoiceCatalogSnapshot
import tts.vocalizer.VocalizerApp

suspend fun loadCatalogCoroutine(
    activity: Activity,
    app: VocalizerApp,
    catalog: MutableState<Any?>
) {
    val result: VoiceCatalogSnapshot = withContext(Dispatchers.IO) { fetchCatalogSnapshot(app) }
    catalog.value = result
    Downloader.onCatalogLoaded(activity)
}
