/*
 * Describes a download and rejects bad input at construction: the expected size must be positive,
 * and each hash that is given must be hex of the right length, in either case.
 */
package app.download

import java.util.regex.Pattern

data class DownloadRequest(
    val url: String,
    val expectedBytes: Long?,
    val sha256: String?,
    val sha1: String? = null,
    val httpsOnly: Boolean = false,
) {
    init {
        expectedBytes?.also { require(it > 0) }
        sha256?.also { require(Pattern.compile("[a-fA-F0-9]{64}").matcher(it).matches()) }
        sha1?.also { require(Pattern.compile("[a-fA-F0-9]{40}").matcher(it).matches()) }
    }
}
