/*
 * Wraps one call to downloadSegment so an executor can run a single segment download as a
 * Callable. Every constructor value is passed straight through, and index fills both of
 * downloadSegment's last two parameters.
 */
package app.download

import app.progress.ProgressListener
import java.io.File
import java.util.Properties
import java.util.concurrent.Callable
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLongArray
import kotlin.jvm.internal.Ref

class DownloadCallable(
    private val index: Int,
    private val remote: RemoteResource,
    private val file: File,
    private val downloader: HttpDownloader,
    private val listener: CancellationToken,
    private val progress: AtomicLongArray,
    private val task: DownloadRequest,
    private val cancelled: AtomicBoolean,
    private val stopped: Ref.BooleanRef,
    private val progressListener: ProgressListener,
    private val segmentCount: Int,
    private val resumable: Boolean,
    private val tag: Any?,
    private val properties: Properties,
) : Callable<Unit> {
    /**
     * Any exception from downloadSegment propagates out of call to whoever collects the result.
     */
    override fun call() {
        downloadSegment(
            this.remote,
            this.file,
            this.downloader,
            this.listener,
            this.progress,
            this.task,
            this.cancelled,
            this.stopped,
            this.progressListener,
            this.segmentCount,
            this.resumable,
            this.tag,
            this.properties,
            this.index,
            this.index,
        )
    }
}
