/*
 * Rejects all audio with -1 and holds none; it only signals stopping, finished once cancel or fail
 * runs.
 */
package app.pcm

import tts.vocalizer.engine.PcmSink

class CancellablePcmSink : PcmSink {
    @Volatile var cancelled = false
    /**
     * The constructing thread; its interrupt also counts as finished, whoever calls isFinished.
     */
    private val thread = Thread.currentThread()

    override fun start(sampleRate: Int, channels: Int): Int = -1
    override fun write(pcm: ByteArray, offset: Int, length: Int): Int = -1
    override fun writeShorts(samples: ShortArray, offset: Int): Int = -1
    override fun hasAudio(): Boolean = false
    override fun finish() = Unit
    override fun cancel() { cancelled = true }
    override fun fail(error: Int) { cancelled = true }
    override fun isFinished(): Boolean = cancelled || thread.isInterrupted
}
