/*
 * Forwards each block of 16-bit engine samples to the sink of the request held in session. The
 * Boolean result is true when there is no session or the block is empty. It is false once that
 * request is finished, has an error code, or its sink is finished or fails.
 */
package app.pcm

import android.speech.tts.TextToSpeech
import android.util.Log
import es.cylatro.vocalizertts.voices.VocalizerEngine

class EngineAudioListener : VocalizerEngine.AudioListener {
    /**
     * Volatile, so a session set on one thread is seen by the audio callback thread; while it is
     * null, samples are dropped and true is returned.
     */
    @Volatile var session: SynthesisRequest2? = null

    override fun onAudioSamples(samples: ShortArray): Boolean {
        val active = session ?: return true
        val count = samples.size
        if (count == 0) return true
        if (active.finished || active.errorCode != 0 || active.sink.isFinished()) return false
        try {
            val sink = active.sink
            val rate = active.voice.sampleRate.takeIf { it > 0 } ?: 22_050
            // start runs on every block, so the sink must accept repeated starts with the same
            // rate and channel count.
            var rc = sink.start(rate, 1)
            if (rc == TextToSpeech.SUCCESS) rc = sink.writeShorts(samples, count)
            // The failing code is stored on the request, so every later block stops at the check
            // above and returns false.
            if (rc != TextToSpeech.SUCCESS) {
                active.errorCode = rc
                if (!active.finished) active.sink.fail(active.errorCode)
                return false
            }
            return true
        } catch (throwable: Throwable) {
            active.errorCode = TextToSpeech.ERROR
            Log.e("Vocalizer", "CF audio callback failed", throwable)
            if (!active.finished) active.sink.fail(active.errorCode)
            return false
        }
    }
}
