package tts.vocalizer.engine

import tts.vocalizer.voice.VoiceEntry

/**
 * uniform facade implemented by every backend bridge. the service resolves a
 * [VoiceEntry] and hands it here; the bridge then drives the engine
 * synchronously.
 */
interface EngineBridge {
    /** stable, human readable label. */
    fun name(): String

    /** capability flag for direct pcm streaming into the sink; false by default. */
    fun supportsDirectStreaming(): Boolean = false

    /**
     * per-voice bring-up after a voice has been resolved. a no-op for facades
     * that need no per-voice initialisation.
     */
    fun prepare(voice: VoiceEntry) {}

    /**
     * rebuild the facade in place for [voice]. the default composes
     * stop + release + prepare and returns true on success, false if any
     * step throws any [Throwable].
     */
    fun rebuild(voice: VoiceEntry): Boolean = try {
        stop(); release(); prepare(voice); true
    } catch (t: Throwable) {
        false
    }

    /**
     * synthesize [text] for [voice], pushing pcm into [sink], and return a
     * result code ([RESULT_STOPPED] when the synthesis was stopped). runs
     * synchronously on the calling thread.
     */
    fun synthesize(text: String?, voice: VoiceEntry, sink: PcmSink): Int

    /** interrupt any in-flight [synthesize]. */
    fun stop()

    /** release everything the facade holds. */
    fun release()

    /** apply the three synthesis dials (speech rate, pitch, volume). */
    fun setParams(speechRate: Int, pitch: Int, volume: Int)

    /** detect and build the [VoiceEntry]s for this bridge. */
    fun scan(): List<VoiceEntry>

    companion object {
        /** result returned when a synthesis was stopped (as opposed to failed). */
        const val RESULT_STOPPED: Int = -100
    }
}
