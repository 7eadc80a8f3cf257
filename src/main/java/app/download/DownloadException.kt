package app.download

import java.io.IOException

/**
 * retryAfterMillis is optional and defaults to null; the cause must be an IOException.
 */
class DownloadException(
    message: String,
    cause: IOException? = null,
    val retryAfterMillis: Long? = null,
) : IOException(message, cause)
