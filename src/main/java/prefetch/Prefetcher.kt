package prefetch

import app.langid.AnnotatedText
import app.tts.service.NamedThreadFactory
import app.tts.service.PrefetchedChunk
import app.tts.service.SynthesisState
import common.Slots
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import tts.vocalizer.TtsService

/**
 * Normalizes the next unit of a request on its own thread while the current one plays. stats
 * counts misses (first), hits (second) and failures (third).
 */
class Prefetcher(@JvmField val service: TtsService, @JvmField val stats: Slots) {
    @JvmField
    val closed = AtomicBoolean()

    @JvmField
    val pending = AtomicReference<PrefetchedChunk?>()

    @JvmField
    val executor: ExecutorService = Executors.newSingleThreadExecutor(NamedThreadFactory(1))

    /**
     * The prefetched text, when it was built for this request, voice and source text; the slot is
     * emptied either way.
     */
    fun take(state: SynthesisState, voiceId: String, text: String): AnnotatedText? {
        val chunk = pending.getAndSet(null)
        if (chunk != null && chunk.generation == state.generation && chunk.voiceId == voiceId && chunk.sourceText == text) {
            (stats.second as AtomicLong).incrementAndGet()
            return chunk.engineChunk
        }
        (stats.first as AtomicLong).incrementAndGet()
        return null
    }

    fun close() {
        closed.set(true)
        pending.set(null)
        executor.shutdownNow()
    }
}
