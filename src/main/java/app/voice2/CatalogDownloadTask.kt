/*
 * Runs one catalog package download on a worker thread. It passes an ImportVoiceTask to the
 * state's lock executor and takes the result as the final progress. Any error or cancellation
 * becomes a CANCELED or FAILED DownloadProgress instead. It then rechecks cancellation under the
 * state monitor, deletes the temp files unless the partial download is kept, removes its own task
 * entry, reports the progress and posts the finished callback to the manager's handler.
 */
package app.voice2

import android.os.Handler
import app.download.DownloadException
import app.download.HttpDownloader
import app.download.deleteTempFiles
import app.tts.service.ActionLambda
import app.tts.service.AppSettingsAction
import app.voice.ui.ImportVoiceTask
import callbacks.DisconnectRunnable
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

internal class CatalogDownloadTask(
    private val manager: MenuHelper,
    private val voice: VoiceCatalogPackage,
    private val packageName: String,
    private val state: StateHolder,
    private val progress: ActionLambda,
    private val finished: AppSettingsAction
) : Runnable {
    override fun run() {
        var progressValue: DownloadProgress?
        var shouldCleanup = true
        // The temp name is the lowercase hex SHA-256 of the package id, 64 characters, so the same
        // id always maps to the same file whatever characters it contains.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(voice.id.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        val file = File(manager.directory as File, "catalog-$digest.download")
        try {
            progressValue = state.lock.execute(ImportVoiceTask(manager, voice, file, state.lock, state, progress, packageName, 2)) as DownloadProgress?
        } catch (error: Throwable) {
            // A stop is recognised from the lock's flag as well as from the exception type, so an
            // interrupt during the transfer reads as a cancel, not a failure.
            val cancelled = state.lock.isCancelled() ||
                error is CancellationException ||
                error is InterruptedException
            // the partial download is kept for this kind of failure
            val offline = !cancelled && error is DownloadException
            progressValue = DownloadProgress(
                packageId = voice.id,
                voiceKey = packageName,
                state = if (cancelled) DownloadState.CANCELED else DownloadState.FAILED,
                message = if (cancelled) "已停止下载" else error.message?.takeIf { it.isNotBlank() } ?: "下载或导入失败",
            )
            // Only a non-cancelled DownloadException skips cleanup; every other error deletes the
            // temp files.
            shouldCleanup = !offline
        }
        // A cancel that arrives after the task returned still overrides a success or failure
        // result here and forces cleanup.
        synchronized(state) {
            if (state.lock.isCancelled()) {
                progressValue = DownloadProgress(
                    packageId = voice.id,
                    voiceKey = packageName,
                    state = DownloadState.CANCELED,
                    message = "已停止下载",
                )
                shouldCleanup = true
            }
            // Cleared inside the same monitor as the cancel check, so code locking on state sees
            // both together.
            state.enabled = false
        }
        // The two-argument remove drops the entry only while it still maps to this state, so a
        // newer task for the same id stays registered.
        if (!shouldCleanup) {
            (manager.tasks as ConcurrentHashMap<*, *>).remove(voice.id, state)
            progress.invoke(progressValue)
            (manager.handler as Handler).post(DisconnectRunnable(18, finished))
            return
        }
        try {
            // initializes the downloader class before the cleanup
            HttpDownloader.permits
            deleteTempFiles(file)
        } catch (cleanupError: IOException) {
            // A cleanup error replaces whatever result came before, even a successful import.
            progressValue =
                DownloadProgress(
                    packageId = voice.id,
                    voiceKey = packageName,
                    state = DownloadState.FAILED,
                    message = cleanupError.message ?: "下载缓存清理失败",
                )
        } finally {
            (manager.tasks as ConcurrentHashMap<*, *>).remove(voice.id, state)
            // Runs whether or not cleanup threw, so the listener always receives exactly one final
            // progress.
            progress.invoke(progressValue)
            (manager.handler as Handler).post(DisconnectRunnable(18, finished))
        }
    }
}
