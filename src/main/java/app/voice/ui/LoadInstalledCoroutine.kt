/*
 * Runs checkInstalled on the IO dispatcher, then writes its Boolean result into installed from the
 * calling context.
 */
package app.voice.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tts.vocalizer.VocalizerApp

suspend fun loadInstalledCoroutine(app: VocalizerApp, installed: MutableState<Any?>) {
    val value: Boolean = withContext(Dispatchers.IO) { checkInstalled(app) }
    installed.value = value
}
