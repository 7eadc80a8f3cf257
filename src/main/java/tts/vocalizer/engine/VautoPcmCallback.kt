package tts.vocalizer.engine

/**
 * forwards decoded pcm into a [PcmSink]: the sink is started (mono) on the
 * first call, then the data is written in chunks of at most 8192 bytes.
 * returns 0 on success, 1 once [cancelled] reports true or the sink is
 * finished (or the sink failed to start), or the sink's own write code.
 */
class VautoPcmCallback(
    private val sink: PcmSink,
    private val cancelled: () -> Boolean,
) {
    private var started = false

    fun pcm(data: ByteArray, sampleRateHz: Int): Int {
        if (cancelled()) return 1
        if (sink.isFinished()) return 1
        if (!started) {
            if (sink.start(sampleRateHz, 1) != 0) return 1; started = true
        }
        var offset = 0
        while (offset < data.size) {
            if (cancelled()) return 1
            val chunk = minOf(8192, data.size - offset)
            val rc = sink.write(data, offset, chunk)
            if (rc != 0) return rc
            offset += chunk
        }
        return 0
    }
}
