package app.voice.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tts.vocalizer.VocalizerApp

suspend fun loadInstalledCoroutine(app: VocalizerApp, installed: H.b0_2) {
    // checkInstalled runs on the IO pool; the state is written only after it returns.
    val value: Boolean = withContext(Dispatchers.IO) { checkInstalled(app) }
    installed.value = value
}
