package app.tts.service

import app.pcm.PcmFormat
import app.pcm.WatchdogReason

/**
 * Outcome of one segment. Unless set, stallReason is null and retryable is false.
 */
data class SegmentResult(
    val code: Int,
    val format: PcmFormat?,
    val retries: Int,
    val stagedMax: Int,
    val spilledBytes: Long,
    val stallReason: WatchdogReason? = null,
    val retryable: Boolean = false,
)
