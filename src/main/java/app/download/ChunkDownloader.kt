/*
 * Reads the body of one ranged HTTP response into a shared file channel and digest, covering one
 * or more 4 MiB segments in order. State lives in Ref holders and an AtomicLongArray shared with
 * the caller: segmentIndex and chunkProgress advance as bytes arrive, progress holds bytes done
 * per segment, and totalBytes counts every byte read. At each segment boundary runSegment is
 * called before the index advances, and a summed progress report follows each read unless stopped
 * is set.
 */
package app.download

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.channels.FileChannel
import java.security.MessageDigest
import java.util.Properties
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLongArray
import javax.net.ssl.SSLException
import kotlin.jvm.internal.Ref
import app.progress.ProgressListener

class ChunkDownloader(
    private val downloader: HttpDownloader,
    private val rangeStart: Long,
    private val rangeEnd: Long,
    private val remote: RemoteResource,
    private val cancelToken: CancellationToken,
    private val cancelled: AtomicBoolean,
    private val segmentIndex: Ref.IntRef,
    private val chunkProgress: Ref.LongRef,
    private val chunkLength: Long,
    private val offset: Long,
    private val response: Ref.ObjectRef<Any?>,
    private val totalBytes: Ref.LongRef,
    private val channel: FileChannel,
    private val digest: MessageDigest,
    private val progress: AtomicLongArray,
    private val segmentCount: Int,
    private val stopped: Ref.BooleanRef,
    private val progressListener: ProgressListener,
    private val segments: Int,
    private val resumable: Boolean,
    private val tag: Any?,
    private val properties: Properties,
    private val file: File,
) : (HttpURLConnection, URL, Int) -> Unit {
    override fun invoke(connection: HttpURLConnection, url: URL, code: Int) {
        val cancelFlag = this.cancelled
        val token = this.cancelToken
        checkCancelled(token, cancelFlag)
        // Only a 206 Partial Content reply is accepted; any other status throws before the body is
        // read.
        if (code != 206) throw OversizedBodyException()
        val remoteInfo = this.remote
        downloader.readContentLength(connection, this.rangeStart, this.rangeEnd, remoteInfo.bytes)
        val etag = remoteInfo.etag
        // A changed ETag means the remote file is no longer the one whose size and tag were
        // recorded, so the read stops.
        if (etag != null) {
            val header = connection.getHeaderField("ETag")
            if (checkQuotedToken(header) != etag) throw OversizedBodyException()
        }
        val ss: InputStream = try {
            token.throwIfCancelled()
            val opened = connection.inputStream
            token.throwIfCancelled()
            opened
        } catch (e: IOException) {
            token.throwIfCancelled()
            // SSL errors pass through unchanged; other I/O errors become DownloadException with
            // the original as cause, after a cancellation check so a cancel takes precedence.
            if (e is SSLException) throw e
            throw DownloadException("网络读取中断", e)
        }
        ss.use { stream ->
            val buffer = ByteArray(65536)
            while (true) {
                checkCancelled(token, cancelFlag)
                val idx = segmentIndex.element
                // Each segment starts at a 4 MiB boundary.
                val chunkEnd = idx * 4L * 1024 * 1024 + chunkSize(idx, remoteInfo.bytes)
                val currentProgress = chunkProgress.element
                val maxChunkSize = chunkLength
                // Once the chunk is complete, read a single byte to confirm the stream has ended.
                val readLength = if (currentProgress == maxChunkSize) 1
                    else java.lang.Math.min(65536L, chunkEnd - offset - currentProgress).toInt()
                val read = try {
                    token.throwIfCancelled()
                    val count = stream.read(buffer, 0, readLength)
                    token.throwIfCancelled()
                    count
                } catch (e: IOException) {
                    token.throwIfCancelled()
                    if (e is SSLException) throw e
                    throw DownloadException("网络读取中断", e)
                }
                // End of stream is valid only once the chunk's full length has arrived; earlier it
                // counts as truncation.
                if (read < 0) {
                    if (chunkProgress.element != maxChunkSize) throw DownloadException("下载分段被截断")
                    return@use
                }
                // Once the chunk is complete the remaining room is zero, so even the one-byte
                // probe fails here if the server sends extra data.
                if (read.toLong() > maxChunkSize - chunkProgress.element) throw OversizedBodyException()
                // The first non-empty read takes one permit from the shared semaphore and keeps it
                // in response, so no further permit is taken while that ref is set.
                if (read > 0 && response.element == null) response.element = HttpDownloader.permits.also(Semaphore::acquire)
                totalBytes.element += read.toLong()
                // Bytes reach the channel and the digest in the same order, so the hash follows
                // exactly what was written.
                writeFully(channel, buffer, read)
                digest.update(buffer, 0, read)
                chunkProgress.element += read.toLong()
                // Stores bytes done within the current segment: with offset 4194304, progress
                // 100000 and index 1 this is 100000.
                progress.set(
                    segmentIndex.element,
                    offset + chunkProgress.element - segmentIndex.element * 4L * 1024 * 1024
                )
                if (offset + chunkProgress.element == chunkEnd) {
                    val sIdx = segmentIndex.element
                    if (sIdx < segmentCount) {
                        // runSegment runs before the index increments, so it still sees the
                        // segment just finished.
                        runSegment(
                            stopped, resumable, response, channel, digest, tag, totalBytes,
                            segments, token, cancelFlag, downloader, properties, segmentIndex, file
                        )
                        segmentIndex.element++
                    }
                }
                if (!stopped.element) {
                    var sum = 0L
                    // Summing every segment's slot makes the report cover the whole download
                    // against the total size.
                    for (s in 0 until segments) sum += progress.get(s)
                    progressListener.report(sum, remoteInfo.bytes, false)
                }
            }
        }
    }
}
