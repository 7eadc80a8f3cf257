/*
 * Holds one speech request's id, voice and PCM sink together with a one-shot completion signal.
 * The first call to cancel or finish sets the result code and counts down the latch; later calls
 * change nothing. Until then resultCode stays Int.MIN_VALUE.
 */
package app.pcm

import tts.vocalizer.engine.PcmSink
import tts.vocalizer.voice.VoiceEntry
import java.util.concurrent.CountDownLatch

class SpeakRequest(val id: String, val voice: VoiceEntry?, val sink: PcmSink) {
    val latch: CountDownLatch = CountDownLatch(1)

    @Volatile
    var cancelRequested: Boolean = false

    @Volatile
    var closed: Boolean = false

    @JvmField
    var resultCode: Int = Int.MIN_VALUE
    /**
     * Read and written only under this object's monitor, so the latch is counted down at most once
     * across cancel and finish.
     */
    var done: Boolean = false

    /** Marks the request cancelled; an unfinished request ends with -100. */
    @Synchronized
    fun cancel() {
        cancelRequested = true
        if (!done) {
            done = true
            resultCode = -100
            latch.countDown()
        }
        (this as Object).notifyAll()
    }

    /** Records the first result code only; later calls are ignored. */
    @Synchronized
    fun finish(code: Int) {
        if (done) return
        done = true
        resultCode = code
        latch.countDown()
        (this as Object).notifyAll()
    }

    @Synchronized
    fun getResultCode(): Int {
        return resultCode
    }
}
