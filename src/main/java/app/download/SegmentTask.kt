/*
 * Runs one ranged-request attempt for a segment of the file. While offsetRef still equals
 * segmentStart, it first sets up the segment's offset, channel position, progress slot and digest;
 * otherwise that state is kept, so the request starts after the bytes already counted. Writing the
 * received bytes is left to ChunkDownloader.
 */
package app.download

import app.progress.ProgressListener
import app.work.Clock
import java.io.File
import java.nio.channels.FileChannel
import java.security.MessageDigest
import java.util.Properties
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLongArray
import kotlin.jvm.internal.Ref

internal class SegmentTask(
    private val offsetRef: Ref.LongRef,
    private val segmentStart: Long,
    private val segmentIndex: Int,
    private val baseIndex: Int,
    private val indexRef: Ref.IntRef,
    private val channel: FileChannel,
    private val initialBytes: Long,
    private val segmentProgress: AtomicLongArray,
    private val digest: MessageDigest,
    private val downloader: HttpDownloader,
    private val request: DownloadRequest,
    private val info: RemoteResource,
    private val token: CancellationToken,
    private val rangeEnd: Long,
    private val started: AtomicBoolean,
    private val resultRef: Ref.ObjectRef<Any?>,
    private val bytesRef: Ref.LongRef,
    private val counter: Ref.BooleanRef,
    private val progress: ProgressListener,
    private val retryCount: Int,
    private val verifyDigest: Boolean,
    private val lock: Any,
    private val properties: Properties,
    private val file: File,
) : Clock<Unit> {
    override fun run() {
        checkCancelled(token, started)
        if (offsetRef.element == segmentStart) {
            // Segments are 4 MiB apart.
            offsetRef.element = (segmentIndex - baseIndex) * 4_194_304L
            indexRef.element = segmentIndex
            // For example, segmentIndex 3, baseIndex 1 and initialBytes 100 give an offset of
            // 8_388_608 and a position of 8_388_708.
            channel.position(offsetRef.element + initialBytes)
            // segmentIndex must be a valid slot in segmentProgress, or this write throws.
            segmentProgress[indexRef.element] = 0
            digest.reset()
        }
        val nextStart = offsetRef.element + initialBytes
        // HTTP byte ranges are inclusive, so this asks for every byte from nextStart through
        // rangeEnd.
        val range = "bytes=$nextStart-$rangeEnd"
        val handler = ChunkDownloader(
            downloader, nextStart, rangeEnd, info, token, started, indexRef, offsetRef,
            segmentStart, initialBytes, resultRef, bytesRef, channel, digest, segmentProgress, segmentIndex, counter,
            progress, retryCount, verifyDigest,
            lock, properties, file,
        )
        downloader.downloadRange(request, info.url, token, range, info.etag, handler)
    }
}
