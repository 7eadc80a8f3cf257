package app.tts.service

import app.pcm.PcmFormat
import app.pcm.WatchdogReason

/**
 * Outcome of one segment. Unless set, timeout is null and fallbackToStaged is false.
 */
data class SegmentResult(
    val code: Int,
    val format: PcmFormat?,
    val retries: Int,
    val memoryHighWater: Int,
    val spilledBytes: Long,
    val timeout: WatchdogReason? = null,
    val fallbackToStaged: Boolean = false,
)
