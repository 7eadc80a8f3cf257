/*
 * Immutable snapshot of one package's download state, passed to progress listeners.
 */
package app.voice2

internal data class DownloadProgress internal constructor(
    val packageId: String,
    val voiceKey: String,
    val state: DownloadState,
    val downloadedBytes: Long = 0L,
    val sizeBytes: Long? = null,
    val message: String = ""
) {
    /**
     * Null when the size is unknown or not positive; 150 of 100 bytes clamps to 1.0.
     */
    val fraction: Float?
        get() = this.sizeBytes?.takeIf { it > 0 }?.let { total ->
            (this.downloadedBytes.toDouble() / total.toDouble()).toFloat().coerceIn(0.0f, 1.0f)
        }
}
