package app.voice.ui

import app.progress.ProgressListener
import app.voice2.DownloadProgress
import app.voice2.DownloadState
import app.voice2.VoiceCatalogPackage

/** Hands the byte progress of a catalog download to [callback] as a DOWNLOADING update. */
class ProgressReporter(
    private val callback: (Any?) -> Any?,
    private val catalogPackage: VoiceCatalogPackage,
    private val name: String,
) : ProgressListener {
    override fun report(bytes: Long, total: Long, done: Boolean) {
        callback(DownloadProgress(catalogPackage.id, name, DownloadState.DOWNLOADING, bytes, total.takeIf { it > 0 }, "正在下载"))
    }
}
