package synthesis

import app.pcm.CachingPcmSink
import app.pcm.WatchdogReason

/**
 * The outcome of TtsService.synthesizeWithRetry: the filled buffer on success, the code, the
 * retries made, the largest staged size, the bytes spilled to disk and why the last attempt
 * stalled.
 */
class AttemptResult(
    val buffer: CachingPcmSink?,
    val code: Int,
    val retries: Int,
    val stagedMax: Int,
    val spilledBytes: Long,
    val stallReason: WatchdogReason?,
)
