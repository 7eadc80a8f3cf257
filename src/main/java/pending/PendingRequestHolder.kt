package pending

import app.pcm.LegacyEngine
import app.pcm.SpeakRequest
import com.nuance.android.vocalizer.VocalizerAudioOutputListener
import com.nuance.android.vocalizer.VocalizerEngine
import com.nuance.android.vocalizer.VocalizerListener

/**
 * The legacy engine's listener for the pack bridge [engine]: writes the engine's PCM for the
 * current [request] into its sink and finishes the request when the engine ends it. A sink that
 * refuses the PCM stops the engine, and the request then ends with the sink's code.
 */
class PendingRequestHolder(val engine: LegacyEngine) : VocalizerListener, VocalizerAudioOutputListener {
    @Volatile var request: SpeakRequest? = null

    private fun current(id: String?): SpeakRequest? = request?.takeIf { it.id == id }

    override fun onAudioOutput(id: String?, samples: ShortArray, count: Int, sampleRate: Int): Boolean {
        val target = current(id) ?: return false
        if (target.cancelRequested) return false
        val sink = target.sink
        return sink.start(sampleRate, 1) == 0 && sink.writeShorts(samples, count) == 0
    }

    override fun onSpeakCompleted(id: String?, status: Int) {
        val target = current(id) ?: return
        val refused = target.sink.failureCode()
        target.finish(
            when {
                status == 0 -> 0
                refused != 0 -> refused
                status == VocalizerEngine.STOPPED -> -100
                else -> status
            }
        )
    }
}
