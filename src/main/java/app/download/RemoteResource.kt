/*
 * Holds a remote file's URL, total byte size and optional ETag.
 */
package app.download

import java.net.URL

data class RemoteResource(
    val url: URL,
    val bytes: Long,
    val etag: String?,
) {
    override fun toString(): String = "Remote(url=$url, bytes=$bytes, etag=$etag)"
}
