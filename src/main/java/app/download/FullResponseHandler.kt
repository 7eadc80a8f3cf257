/*
 * Handles a response that should carry the whole file. Anything but 200 fails, including the 206
 * and 416 that DownloadTask passes on, and the body is streamed to the file by the downloader.
 */
package app.download

import app.progress.ProgressListener
import app.work.ChunkWorker
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

internal class FullResponseHandler(
    private val downloader: HttpDownloader,
    private val file: File,
    private val request: DownloadRequest,
    private val token: CancellationToken,
    private val progress: ProgressListener,
) : ChunkWorker {
    override fun handle(connection: HttpURLConnection, finalUrl: URL, code: Int): Any? {
        if (code != 200) throw IOException("下载失败：HTTP $code")
        return downloader.downloadToFile(connection, file, request.expectedBytes, token, progress)
    }
}
