package app.voice2

internal data class DownloadProgress internal constructor(
    val packageId: String,
    val label: String,
    val status: DownloadState,
    val downloadedBytes: Long = 0L,
    val totalBytes: Long? = null,
    val message: String = ""
) {
    /**
     * Null when the total is unknown or not positive. For example, 50 of 200 gives 0.25, and more
     * than the total is clamped to 1.0.
     */
    val fraction: Float?
        get() = this.totalBytes?.takeIf { it > 0 }?.let { total ->
            (this.downloadedBytes.toDouble() / total.toDouble()).toFloat().coerceIn(0.0f, 1.0f)
        }
}
