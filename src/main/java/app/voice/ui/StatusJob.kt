package app.voice.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import tts.vocalizer.VocalizerApp

/** A screen coroutine (VoiceTask mode 3): shows the app's current status message in [status]. */
class StatusJob(private val app: VocalizerApp, private val status: MutableState<String?>, completion: Any?) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        status.value = app.getRefreshMessage()
    }
}
