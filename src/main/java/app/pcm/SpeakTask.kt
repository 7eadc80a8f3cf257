/*
 * Runs one speak request on the engine. Before each costly step it checks for cancellation or a
 * finished sink and ends the request with -100. It loads the voice when the host's cached voice id
 * differs, applies the host's parameters, and then starts speaking. A started utterance sets
 * spoken[0] and leaves the request open; every other path finishes it here, including thrown
 * errors, which are stored in errors[0] with code -1.
 */
package app.pcm

import app.stream.SynthesisTiming
import com.nuance.android.vocalizer.VocalizerEngine
import com.nuance.android.vocalizer.VocalizerVoice
import tts.vocalizer.engine.PcmSink
import tts.vocalizer.voice.VoiceEntry

class SpeakTask(
    val request: SpeakRequest,
    val sink: PcmSink,
    val host: LegacyEngine,
    val entry: VoiceEntry,
    val resultsHolder: SynthesisTiming,
    val engine: VocalizerEngine,
    val voice: VocalizerVoice,
    val text: String?,
    val spoken: Array<Boolean>,
    val errors: Array<Throwable?>
) : () -> Unit {
    override fun invoke() {
        try {
            if (request.cancelRequested || sink.isFinished()) {
                request.finish(-100)
                return
            }
            // The request is published to the shared listener holder before any engine work, and
            // cancellation is checked again right after, so a cancel that arrives in between still
            // ends with -100.
            host.pendingHolder.request = request
            if (request.cancelRequested) {
                request.finish(-100)
                return
            }
            if (entry.id != host.cachedKey) {
                resultsHolder.loadStartNanos = ((resultsHolder.clock as () -> Any?)() as Number).toLong()
                resultsHolder.loadEndNanos = Long.MIN_VALUE
                try {
                    // The cached id and applied settings are cleared before loading, so a load
                    // that fails or throws leaves no stale voice id behind.
                    host.cachedKey = null
                    host.appliedRate = Int.MIN_VALUE
                    host.appliedPitch = Int.MIN_VALUE
                    host.appliedVolume = Int.MIN_VALUE
                    if (!engine.loadVoice(voice)) {
                        request.finish(-2)
                        return
                    }
                    host.cachedKey = entry.id
                } finally {
                    resultsHolder.endVoiceLoad()
                }
            }
            if (request.cancelRequested || sink.isFinished()) {
                request.finish(-100)
                return
            }
            if (text == null) {
                request.finish(0)
            } else {
                host.applyParams(engine)
                if (engine.speak(text, false, request.id) == null) {
                    request.finish(-1)
                } else {
                    spoken[0] = true
                }
            }
        } catch (e1: Throwable) {
            errors[0] = e1
            request.finish(-1)
        }
    }
}
