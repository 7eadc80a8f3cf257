package app.download

import app.progress.ProgressListener
import app.work.ChunkWorker
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.security.MessageDigest
import java.util.Properties
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLongArray
import kotlin.jvm.internal.Ref

/**
 * Fetches one file over HTTP in 4 MiB segments with ranged requests, several at a time. Each
 * finished segment is recorded in `<file>.resume` (with the URL, size and ETag), so a later call
 * resumes; a dropped connection is retried from the byte it stopped at, with If-Range. The file is
 * returned only once its size and its SHA-256 (or SHA-1) match the request.
 */
class HttpDownloader(private val opener: (URL) -> URLConnection = URL::openConnection) {

    /** Returns the length of [file]. A [DownloadException] leaves the partial file for a resume. */
    fun download(request: DownloadRequest, file: File, token: CancellationToken, progress: ProgressListener): Long {
        val url = URL(if (request.url.startsWith(DEFAULT_HOST)) host + request.url.substring(DEFAULT_HOST.length) else request.url)
        val length = Ref.ObjectRef<Long>()
        // The destination's folder (the app's download cache) is made on the first download.
        file.parentFile?.mkdirs()
        val remote = try {
            withRetries { fetch(request, url, token, "bytes=0-0", null, ResponseHandler(file, length, this, request, token, progress)) } as RemoteResource?
        } catch (error: RangeNotSupportedException) {
            null
        }
        if (remote != null) {
            downloadSegments(remote, file, request, token, progress)
        } else if (length.element == null) {
            // The server ignores ranges: the whole body in one response, with no resume.
            deleteTempFiles(file)
            withRetries { fetch(request, url, token, null, null, FullResponseHandler(this, file, request, token, progress)) }
        }
        token.throwIfCancelled()
        val expected = request.sha256 ?: request.sha1
        if (expected != null) {
            val digest = MessageDigest.getInstance(if (request.sha256 != null) "SHA-256" else "SHA-1")
            file.inputStream().use { input ->
                val buffer = ByteArray(65536)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                }
            }
            // A file that fails its digest is removed, so no retry resumes from its bytes.
            if (!decodeBytes(digest.digest()).equals(expected, ignoreCase = true)) {
                deleteTempFiles(file)
                throw IOException("下载文件校验失败")
            }
        }
        tempFilesFor(file).drop(1).forEach { Files.deleteIfExists(it.toPath()) }
        progress.report(file.length(), file.length(), true)
        return file.length()
    }

    /** Runs [request] with redirects followed by [DownloadTask]; returns what [handler] read. */
    fun fetch(request: DownloadRequest, url: URL, token: CancellationToken, range: String?, ifRange: String?, handler: ChunkWorker): Any? {
        var current = url
        var redirects = 0
        while (true) {
            if (current.protocol != "https" && (request.httpsOnly || current.protocol != "http")) {
                throw IOException("下载地址无效")
            }
            val connection = opener(current) as HttpURLConnection
            val redirect = Ref.ObjectRef<URL?>()
            val urlRef = Ref.ObjectRef<URL>().apply { element = current }
            val result = Ref.ObjectRef<Any?>()
            token.download(connection, DownloadTask(connection, range, ifRange, this, token, redirects, redirect, urlRef, result, handler))
            current = redirect.element ?: return result.element
            redirects++
        }
    }

    /** A ranged request that sends If-Range with the [etag] the download started with. */
    fun downloadRange(request: DownloadRequest, url: URL, token: CancellationToken, range: String, etag: String?, handler: (HttpURLConnection, URL, Int) -> Unit) {
        fetch(request, url, token, range, etag, ChunkWorker(handler))
    }

    /** Writes a whole 200 body to [destination]; returns its length. */
    fun downloadToFile(connection: HttpURLConnection, destination: File, expectedBytes: Long?, token: CancellationToken, progress: ProgressListener): Long {
        val declared = connection.contentLengthLong
        if (expectedBytes != null && declared >= 0 && declared != expectedBytes) throw IOException("下载文件大小不匹配")
        checkFreeSpace(destination, declared)
        var total = 0L
        val input = try {
            connection.inputStream.also { token.throwIfCancelled() }
        } catch (error: IOException) {
            token.throwIfCancelled()
            throw DownloadException("网络读取中断", error)
        }
        input.use { stream ->
            FileChannel.open(destination.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING).use { channel ->
                val buffer = ByteArray(65536)
                while (true) {
                    val read = try {
                        stream.read(buffer).also { token.throwIfCancelled() }
                    } catch (error: IOException) {
                        token.throwIfCancelled()
                        throw DownloadException("网络读取中断", error)
                    }
                    if (read < 0) break
                    writeFully(channel, buffer, read)
                    total += read
                    progress.report(total, expectedBytes ?: declared, false)
                }
            }
        }
        if ((declared >= 0 && total != declared) || (expectedBytes != null && total != expectedBytes)) {
            throw DownloadException("下载分段被截断")
        }
        return total
    }

    /** Checks that Content-Range is `bytes start-end/total` as asked; returns the total. */
    fun readContentLength(connection: HttpURLConnection, start: Long, end: Long, total: Long?): Long {
        val match = Regex("bytes (\\d+)-(\\d+)/(\\d+)").matchEntire(connection.getHeaderField("Content-Range")?.trim() ?: "")
            ?: throw RangeNotSupportedException()
        val (first, last, size) = match.destructured
        if (first.toLong() != start || last.toLong() != end || (total != null && size.toLong() != total)) {
            throw RangeNotSupportedException()
        }
        return size.toLong()
    }

    private fun downloadSegments(remote: RemoteResource, file: File, request: DownloadRequest, token: CancellationToken, progress: ProgressListener) {
        val properties = Properties()
        runCatching { tempFilesFor(file)[1].inputStream().use(properties::load) }
        // Finished segments count only for the same URL, size and ETag; anything else starts over.
        val resumable = remote.etag != null
        if (!resumable || !file.isFile || properties.getProperty("url") != request.url ||
            properties.getProperty("bytes") != remote.bytes.toString() || properties.getProperty("etag") != remote.etag
        ) {
            deleteTempFiles(file)
            properties.clear()
            properties.setProperty("url", request.url)
            properties.setProperty("bytes", remote.bytes.toString())
            remote.etag?.let { properties.setProperty("etag", it) }
        }
        checkFreeSpace(file, remote.bytes - file.length())
        RandomAccessFile(file, "rw").use { it.setLength(remote.bytes) }
        val segmentCount = ((remote.bytes + CHUNK_SIZE - 1) / CHUNK_SIZE).toInt()
        val received = AtomicLongArray(segmentCount)
        val pending = (0 until segmentCount).filter { index ->
            val done = properties.getProperty("segment.$index") != null
            if (done) received[index] = chunkSize(index, remote.bytes)
            !done
        }
        val failed = AtomicBoolean()
        val stopped = Ref.BooleanRef()
        val executor = Executors.newFixedThreadPool(minOf(4, maxOf(1, pending.size)))
        try {
            val futures: List<Future<Unit>> = pending.map { index ->
                executor.submit(DownloadCallable(index, remote, file, this, token, received, request, failed, stopped, progress, segmentCount, resumable, properties, properties))
            }
            val errors = ArrayList<Throwable>()
            for (future in futures) {
                try {
                    future.get()
                } catch (error: ExecutionException) {
                    // The first failure stops the other segments, and their open reads are cut.
                    if (!failed.getAndSet(true)) token.disconnectAll()
                    errors.add(error.cause ?: error)
                } catch (error: InterruptedException) {
                    failed.set(true)
                    throw CancellationException("下载已取消")
                }
            }
            token.throwIfCancelled()
            errors.firstOrNull { it !is CancellationException }?.let { throw it }
            errors.firstOrNull()?.let { throw it }
        } finally {
            stopped.element = true
            executor.shutdownNow()
        }
    }

    companion object {
        /** Segments that may write at once, over all downloads. */
        @JvmField
        val permits = Semaphore(4)

        @JvmField
        val redirectCodes = setOf(301, 302, 303, 307, 308)

        @JvmField
        val retryCodes = setOf(408, 429, 500, 502, 503, 504)

        /** The host that catalog and model URLs name. */
        const val DEFAULT_HOST = "https://downloads.example"

        /** The download host setting: runs and tests point it at their own server. */
        @JvmStatic
        @Volatile
        var host: String = DEFAULT_HOST

        /** The downloaded file, its resume record and the record's temporary copy. */
        @JvmStatic
        fun tempFilesFor(output: File): List<File> = listOf(
            output,
            File("${output.path}.resume"),
            File("${output.path}.resume.tmp"),
        )
    }
}

/**
 * Fetches segment [segmentIndex], from the start of segment [baseIndex], in one ranged request.
 * A dropped connection is retried from the byte it stopped at; the finished segment is recorded.
 */
fun downloadSegment(
    remote: RemoteResource, file: File, downloader: HttpDownloader, token: CancellationToken, received: AtomicLongArray,
    request: DownloadRequest, failed: AtomicBoolean, stopped: Ref.BooleanRef, progress: ProgressListener, segmentCount: Int,
    resumable: Boolean, lock: Any?, properties: Properties, segmentIndex: Int, baseIndex: Int,
) {
    val base = baseIndex * CHUNK_SIZE
    val end = segmentIndex * CHUNK_SIZE + chunkSize(segmentIndex, remote.bytes)
    // Progress equal to the whole length marks a segment not started yet.
    val offset = Ref.LongRef().apply { element = end - base }
    val index = Ref.IntRef()
    val permit = Ref.ObjectRef<Any?>()
    val bytes = Ref.LongRef()
    val digest = MessageDigest.getInstance("SHA-256")
    FileChannel.open(file.toPath(), StandardOpenOption.WRITE).use { channel ->
        try {
            val task = SegmentTask(
                offset, end - base, segmentIndex, baseIndex, index, channel, base, received, digest, downloader, request,
                remote, token, end - 1, failed, permit, bytes, stopped, progress, segmentCount, resumable, lock ?: properties,
                properties, file,
            )
            withRetries { task.run() }
            runSegment(stopped, resumable, permit, channel, digest, lock, bytes, segmentCount, token, failed, downloader, properties, index, file)
        } finally {
            if (permit.element != null) HttpDownloader.permits.release()
        }
    }
}

/**
 * Records a finished segment: its bytes are forced to disk first, then its digest goes into the
 * resume record, which is replaced whole.
 */
fun runSegment(
    stopped: Ref.BooleanRef, resumable: Boolean, permit: Ref.ObjectRef<Any?>, channel: FileChannel, digest: MessageDigest,
    lock: Any?, bytes: Ref.LongRef, segments: Int, token: CancellationToken, failed: AtomicBoolean,
    downloader: HttpDownloader, properties: Properties, index: Ref.IntRef, file: File,
) {
    checkCancelled(token, failed)
    channel.force(false)
    properties.setProperty("segment.${index.element}", decodeBytes(digest.digest()))
    if (!resumable) return
    synchronized(lock ?: properties) {
        val (_, record, temporary) = HttpDownloader.tempFilesFor(file)
        temporary.outputStream().use { properties.store(it, null) }
        Files.move(temporary.toPath(), record.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }
}

/** Throws once the download is cancelled, or once another segment of it failed. */
fun checkCancelled(token: CancellationToken, failed: AtomicBoolean) {
    token.throwIfCancelled()
    if (failed.get()) throw CancellationException("下载已停止")
}

/** Runs [block] up to three times while it fails with a [DownloadException], waiting between tries. */
fun <T> withRetries(block: () -> T): T {
    var attempt = 1
    while (true) {
        try {
            return block()
        } catch (error: DownloadException) {
            // A server that asks for more than 30 seconds is not retried.
            val wait = error.retryAfterMillis ?: (1000L * attempt)
            if (attempt == 3 || wait > 30_000) throw error
            try {
                Thread.sleep(wait)
            } catch (interrupted: InterruptedException) {
                throw CancellationException("下载已取消")
            }
            attempt++
        }
    }
}

/** The server answered a range request with other bytes than were asked for. */
class OversizedBodyException : IOException("下载内容超出请求范围")

/** The server does not answer range requests as asked; the file is then fetched whole. */
class RangeNotSupportedException : IOException("下载服务器不支持分段请求")

@Throws(IOException::class)
fun checkFreeSpace(path: File, total: Long) {
    val partDirectory = path.parentFile
    val available = partDirectory?.usableSpace ?: 0L
    // Throws only when both sizes are known and positive and total exceeds usable space. A
    // file with no parent counts as 0 and skips the check.
    if (total <= 0L || available <= 0L || total <= available) return
    throw IOException("\u5b58\u50a8\u7a7a\u95f4\u4e0d\u8db3")
}

fun chunkSize(chunk: Int, total: Long): Long {
    // Chunks are CHUNK_SIZE long except the last. Example: total 10 MiB, chunk 2 gives
    // min(4 MiB, 10 - 8 MiB) = 2 MiB. A chunk index at or past the end gives zero or a
    // negative size.
    return minOf(CHUNK_SIZE, total - chunk.toLong() * CHUNK_SIZE)
}

@Throws(IOException::class)
fun decodeBytes(data: ByteArray): String {
    // Each byte becomes two lowercase hex digits, e.g. [0x0a, -1] gives "0aff".
    return data.joinToString("") { "%02x".format(it) }
}

fun checkQuotedToken(value: String?): String? {
    if (value == null || value.length < 2 ||
        value[0] != '"' || value[value.lastIndex] != '"'
    ) {
        return null
    }
    // Only chars from '!' to U+00FF pass, excluding '"' and DEL, so spaces are rejected.
    // "\"\"" is accepted, and the quotes are kept in the result.
    for (index in 1 until value.lastIndex) {
        when (val char = value[index]) {
            '\"', '\u007F' -> return null
            else -> {
                if (char < '!' || char >= '\u0100') return null
            }
        }
    }
    return value
}

fun deleteTempFiles(output: File) {
    var failure: IOException? = null
    for (file in HttpDownloader.tempFilesFor(output)) {
        try {
            Files.deleteIfExists(file.toPath())
        } catch (error: IOException) {
            // Every file is still attempted. The first failure is thrown, and later ones
            // ride along as suppressed exceptions.
            failure = failure?.also { it.addSuppressed(error) }
                ?: IOException("\u65e0\u6cd5\u6e05\u7406\u4e0b\u8f7d\u6587\u4ef6\uff1a" + file.name, error)
        }
    }
    failure?.let { throw it }
}

@Throws(IOException::class)
fun writeFully(channel: FileChannel, bytes: ByteArray, length: Int) {
    val buffer = ByteBuffer.wrap(bytes, 0, length)
    // FileChannel.write may write fewer bytes than remain, so it loops until the buffer
    // drains. length must not exceed bytes.size.
    while (buffer.hasRemaining()) {
        channel.write(buffer)
    }
}

/**
 * 4 shl 20 = 4,194,304 bytes.
 */
private val CHUNK_SIZE = 4L shl 20
