/*
 * Runs one of two jobs selected by mode. Mode 0 copies the voices of an initialized engine into
 * the caller's map and list and stores any throwable in errors[0]. Any other mode starts removing
 * a voice on the app executor and clears the matching UI selection and error state.
 */
package app.pcm

import androidx.compose.runtime.MutableState
import app.background.AppTask
import com.nuance.android.vocalizer.VocalizerVoice
import tts.vocalizer.VocalizerApp
import tts.vocalizer.voice.VoiceEntry

class VoiceSyncTask(
    val target: Any?,
    val payload: Any?,
    val state: Any?,
    val errors: Any?,
    val mode: Int
) : G1.a_2<Unit> {
    override fun a() {
        if (mode == 0) {
            val host = target as LegacyEngine
            val voicesByKey = payload as HashMap<String, VocalizerVoice>
            val entries = state as ArrayList<VoiceEntry>
            val failure = errors as Array<Throwable?>
            try {
                val engine = host.engine
                if (engine != null && engine.isInitialized) {
                    val voices = engine.voiceList
                    if (voices != null) {
                        for (voice in voices) {
                            val entry = host.toVoiceEntry(voice)
                            // A voice whose id is already mapped is skipped, so it is added once.
                            // Each new voice is also keyed by lang3-country3-variant for locale
                            // lookups.
                            if (entry != null && !voicesByKey.containsKey(entry.id)) {
                                voicesByKey[entry.id] = voice
                                voicesByKey["${entry.lang3}-${entry.country3}-${entry.variant}"] = voice
                                entries.add(entry)
                            }
                        }
                    }
                }
            } catch (t: Throwable) {
                failure[0] = t
            }
            return
        }
        val entry = payload as VoiceEntry
        val app = target as VocalizerApp
        // Removal is queued only when beginRefresh returns true, but the selection and error state
        // are cleared in either case.
        if (app.beginRefresh("正在移除语音包", false)) {
            DiagnosticLog.logEvent("framework.voice_remove_started", "voice=${entry.id}")
            app.requireExecutor().execute(AppTask(app, 2, entry))
        }
        val selected = state as MutableState<String?>
        if (selected.value == entry.id) selected.value = null
        (errors as MutableState<Any?>).value = null
    }
}
