package app.voice.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tts.vocalizer.VocalizerApp

/**
 * Checks availability off the main thread and stores the result in [resultState].
 */
private class LanguageAvailabilityTask(
    private val app: VocalizerApp,
    private val resultState: MutableState<Boolean>
) {
    suspend fun run() {
        // The check runs on the Default dispatcher. The result is written back on the caller's
        // context.
        val available = withContext(Dispatchers.Default) { checkInstalled(app) }
        resultState.value = available
    }
}
