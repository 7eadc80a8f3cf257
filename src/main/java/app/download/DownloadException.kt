package app.download

import java.io.IOException

/**
 * offset is optional and defaults to null; the cause must be an IOException.
 */
class DownloadException(
    message: String,
    cause: IOException? = null,
    val offset: Long? = null,
) : IOException(message, cause)
