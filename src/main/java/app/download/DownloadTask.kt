/*
 * Sends one HTTP request and sorts the response. A redirect stores the next URL in redirectRef and
 * returns; a retryable code throws with a Retry-After delay; and a 200, 206 or 416 with an
 * unencoded body goes to the ChunkWorker, whose result lands in resultRef. The connection does not
 * follow redirects itself, so each hop comes back to the caller through redirectRef.
 */
package app.download

import app.work.ChunkWorker
import app.work.Clock
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import javax.net.ssl.SSLException
import kotlin.jvm.internal.Ref

internal class DownloadTask(
    private val connection: HttpURLConnection,
    private val rangeHeader: String?,
    private val ifRange: String?,
    private val downloader: HttpDownloader,
    private val token: CancellationToken,
    private val redirectCount: Int,
    private val redirectRef: Ref.ObjectRef<URL?>,
    private val urlRef: Ref.ObjectRef<URL>,
    private val resultRef: Ref.ObjectRef<Any?>,
    private val handler: ChunkWorker,
) : Clock<Unit> {
    override fun run() {
        val connection = connection
        connection.connectTimeout = 30_000
        connection.readTimeout = 30_000
        connection.instanceFollowRedirects = false
        connection.useCaches = false
        // Asking for identity here, and rejecting any other Content-Encoding below, keeps byte
        // counts and ranges in terms of the raw file bytes.
        connection.setRequestProperty("Accept-Encoding", "identity")
        connection.setRequestProperty("User-Agent", "VocalizerTTS/download")
        rangeHeader?.let { connection.setRequestProperty("Range", it) }
        ifRange?.let { connection.setRequestProperty("If-Range", it) }
        val responseCode = try {
            token.throwIfCancelled()
            connection.responseCode.also { token.throwIfCancelled() }
        } catch (error: IOException) {
            // Cancellation is checked first, so an error caused by cancel's disconnect surfaces as
            // CancellationException rather than as a network error; SSL errors pass through
            // unwrapped.
            token.throwIfCancelled()
            when (error) {
                is SSLException -> throw error
                else -> throw DownloadException("网络读取中断", error)
            }
        }
        if (responseCode in HttpDownloader.redirectCodes) {
            val location = connection.getHeaderField("Location")?.takeUnless { it.isBlank() }
                ?: throw IOException("下载重定向无效")
            if (redirectCount == 5) throw IOException("下载重定向过多")
            // A relative Location is resolved against the current URL.
            redirectRef.element = URL(urlRef.element, location)
            if (urlRef.element.protocol == "https" && redirectRef.element!!.protocol != "https") {
                throw IOException("下载重定向不能降低 HTTPS 安全性")
            }
            return
        }
        if (responseCode in HttpDownloader.retryCodes) {
            throw DownloadException("下载失败：HTTP $responseCode", retryAfterMillis = retryAfterMillis(connection))
        }
        if (responseCode !in setOf(200, 206, 416)) {
            throw IOException("下载失败：HTTP $responseCode")
        }
        val contentEncoding = connection.getHeaderField("Content-Encoding")
        if (contentEncoding != null && contentEncoding.isNotBlank() && !contentEncoding.equals("identity", ignoreCase = true)) {
            throw IOException("下载响应编码无效")
        }
        resultRef.element = handler.handle(connection, urlRef.element, responseCode)
    }

    private fun retryAfterMillis(connection: HttpURLConnection): Long? {
        val header = connection.getHeaderField("Retry-After") ?: return null
        // For the delta-seconds form, "12" gives 12_000 ms and any value above 30 s gives 30_001.
        // A negative or non-numeric value falls through to the date form.
        val seconds = header.trim().toLongOrNull()?.takeIf { it >= 0 }
        if (seconds != null) {
            val value = seconds.toLong()
            return if (value > 30) 30_001L else value * 1_000
        }
        // The HTTP-date form is parsed strictly in GMT. A past date gives 0, and a header that
        // cannot be parsed gives null.
        return runCatching {
            val format = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US)
            format.timeZone = TimeZone.getTimeZone("GMT")
            format.isLenient = false
            (format.parse(header)!!.time - System.currentTimeMillis()).coerceAtLeast(0)
        }.getOrNull()
    }

}
