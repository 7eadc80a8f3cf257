/*
 * Handles the first response of a download. A 200 clears any temporary files, downloads the whole
 * file and records its length in lengthRef. A 206 probes range support and returns a
 * RemoteResource with the URL, total size and ETag. A 416 returns null.
 */
package app.download

import app.progress.ProgressListener
import app.work.ChunkWorker
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.SSLException
import kotlin.jvm.internal.Ref

internal class ResponseHandler(
    val file: File,
    private val lengthRef: Ref.ObjectRef<Long>,
    private val downloader: HttpDownloader,
    private val request: DownloadRequest,
    private val token: CancellationToken,
    private val progress: ProgressListener,
) : ChunkWorker {
    override fun handle(connection: HttpURLConnection, finalUrl: URL, code: Int): Any? {
        val expected = request.expectedBytes
        return when (code) {
            200 -> {
                deleteTempFiles(file)
                lengthRef.element = downloader.downloadToFile(
                    connection = connection,
                    destination = file,
                    expectedBytes = expected,
                    token = token,
                    progress = progress,
                )
                // A 200 also returns null, so the caller learns the length only through lengthRef.
                null
            }

            206 -> {
                val total = downloader.readContentLength(connection, 0L, 0L, null)
                // When the request gives an expected size, the size read from the response must
                // equal it.
                if (expected != null && expected != total) {
                    throw IOException("下载文件大小不匹配")
                }
                val input = try {
                    token.throwIfCancelled()
                    connection.inputStream.also { token.throwIfCancelled() }
                } catch (error: IOException) {
                    // Each read checks cancellation before and after, so an error from a
                    // disconnect made during cancel becomes CancellationException; SSL errors pass
                    // through and all other errors are wrapped.
                    token.throwIfCancelled()
                    if (error is SSLException) throw error
                    throw DownloadException("网络读取中断", error)
                }
                // The ranged response must carry exactly one byte.
                input.use { stream ->
                    val first = try {
                        token.throwIfCancelled()
                        stream.read().also { token.throwIfCancelled() }
                    } catch (error: IOException) {
                        token.throwIfCancelled()
                        if (error is SSLException) throw error
                        throw DownloadException("网络读取中断", error)
                    }
                    // An empty body (the first read returns -1) fails, and so does a second byte.
                    // Only one byte followed by end of stream returns from use and continues.
                    if (first >= 0) {
                        val second = try {
                            token.throwIfCancelled()
                            stream.read().also { token.throwIfCancelled() }
                        } catch (error: IOException) {
                            token.throwIfCancelled()
                            if (error is SSLException) throw error
                            throw DownloadException("网络读取中断", error)
                        }
                        if (second == -1) return@use
                    }
                    throw RangeNotSupportedException()
                }
                RemoteResource(finalUrl, total, checkQuotedToken(connection.getHeaderField("ETag")))
            }

            // A 416 returns null and, unlike a 200, leaves lengthRef as it was.
            416 -> null

            else -> throw IOException("下载失败：HTTP $code")
        }
    }
}
