/*
 * Runs the lifecycle of an optional language-detection model pack: a first probe or restore, a
 * user-confirmed download, verification, cancellation and deletion. Each public call builds an
 * operation under `lock`, makes it the current `task`, publishes a status and message in `state`,
 * then queues it on one worker thread, so operations run one at a time in submission order. A
 * newer operation replaces `task` and cancels the older one's token. Every later state change
 * checks `task !== operation` under the lock, so a replaced operation's results are dropped. Every
 * public entry calls `start()` first, so the startup check is queued before anything else.
 */
package app.langid

import app.download.CancellationToken
import app.pcm.VoiceTask
import app.tts.service.ActionLambda
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import tasks.ActionCallback

class ModelManager(
    private val settings: ModelDownloader,
    private val storage: () -> Boolean,
    private val stateListener: (Boolean) -> Unit,
    private val modelLoader: (List<*>, CancellationToken) -> Any?,
) {
    /**
     * With one worker thread, a cancel or delete queued behind a running step starts only after
     * that step returns or throws.
     */
    private val executor = Executors.newSingleThreadExecutor { runnable -> Thread(runnable) }
    /**
     * Guards `task`, `detector`, `started` and each read-modify-write of `stateFlow`.
     */
    val lock = Any()
    private val stateFlow = MutableStateFlow(
        LanguageModelProgress(totalBytes = settings.totalBytes),
    )

    val state: MutableStateFlow<LanguageModelProgress> = stateFlow

    /**
     * Null when idle. Each private `start(...)` call replaces it, and that is how results from
     * earlier operations are recognized and ignored.
     */
    private var task: ActionCallback? = null
    /** The running operation, which progress reports must still belong to. */
    val activeHandle: ActionCallback? get() = task
    /** The loaded model detector while the pack is enabled. */
    var detector: Any? = null
        private set
    /**
     * Set once, so the startup probe or restore is queued only on the first public call.
     */
    private var started = false

    /**
     * Turns enhancement off and stops whatever is running. With no task it only settles the state:
     * READY if models are present, otherwise CANCELED. With a task it queues a CANCEL operation,
     * which also cleans up unfinished files when the running task was a download. It is ignored
     * while a cancel or delete is already in progress.
     */
    fun cancel() {
        start()
        val current: ActionCallback
        val operation: ActionCallback
        synchronized(lock) {
            val status = stateFlow.value.status
            if (status == PackState.DELETING || status == PackState.CANCELING) return
            val pending = task
            detector = null
            stateListener(false)
            current = pending ?: run {
                stateFlow.value = stateFlow.value.copy(
                    status = if (stateFlow.value.modelsPresent) PackState.READY else PackState.CANCELED,
                    message = if (stateFlow.value.modelsPresent) "增强已关闭，已下载模型保留" else "已取消，继续使用基础检测",
                    enabled = false,
                    confirmDelete = false,
                    downloadInProgress = false,
                )
                return
            }
            operation = start(PackOperation.CANCEL, PackState.CANCELING, "正在取消并清理，继续使用基础检测", current.kind == PackOperation.DOWNLOAD)
        }
        // Canceling the old token makes its step throw soon; the CANCEL queued next runs only
        // after that step ends, because the executor has a single thread.
        current.cancellation?.cancel()
        submit(operation)
    }

    /**
     * Callers hold `lock`. Makes the new operation current and shows its status. A download
     * restarts the byte count at 0, while other kinds keep the last count; enhancement is reported
     * off and any delete confirmation is closed.
     */
    private fun start(kind: PackOperation, status: PackState, message: String, cleanup: Boolean): ActionCallback {
        val operation = ActionCallback(kind, cleanup)
        task = operation
        val current = stateFlow.value
        stateFlow.value = current.copy(
            status = status,
            message = message,
            downloadedBytes = if (kind == PackOperation.DOWNLOAD) 0L else current.downloadedBytes,
            enabled = false,
            confirmDelete = false,
            downloadInProgress = kind == PackOperation.DOWNLOAD,
        )
        return operation
    }

    private fun submit(operation: ActionCallback) { executor.execute {
        // A failed or canceled step ends the operation, so a later one can start (a replaced one changes nothing).
        try { runTask(operation) } catch (error: Exception) {
            // Maps an escaped exception to a final state: any DELETE error gives DELETE_FAILED, a
            // cancellation gives CANCELED and anything else gives FAILED, with presence rechecked
            // through `settings.isComplete()`. If the operation was already replaced, `fail`
            // changes nothing.
            fail(operation, if (operation.kind == PackOperation.DELETE) PackState.DELETE_FAILED else if (error is CancellationException) PackState.CANCELED else PackState.FAILED, settings.isComplete(), error.message ?: error.toString())
        }
    } }

    /**
     * Body of one operation on the worker thread. It ends through `fail`, which also handles
     * normal endings, or by publishing the loaded detector; any exception goes to `submit`'s
     * handler.
     */
    private fun runTask(operation: ActionCallback) {
        val cancellation = operation.cancellation
        // Example: canceling a download that already finished (cleanup true, isComplete true)
        // deletes nothing and ends READY; canceling a half-done one deletes the pending files and
        // ends CANCELED. A non-null result from deleteFilesOrFail is thrown.
        if (operation.kind == PackOperation.CANCEL || operation.kind == PackOperation.DELETE) {
            // A delete removes every model file; a cancel only an unfinished download's files.
            ModelDownloader.deleteFilesOrFail(if (operation.kind == PackOperation.DELETE || operation.cleanup && !settings.isComplete()) settings.listPendingFiles() else emptyList())?.let { throw it }
            val present = settings.isComplete()
            return fail(operation, if (present) PackState.READY else if (operation.kind == PackOperation.DELETE) PackState.MISSING else PackState.CANCELED, present, if (present) "增强已关闭，已下载模型保留" else if (operation.kind == PackOperation.DELETE) "检测模型已删除，继续使用基础检测" else "已取消，继续使用基础检测")
        }
        if (operation.kind == PackOperation.DOWNLOAD) cancellation.execute {
            // Progress from a replaced download is dropped (ActionLambda branch 3 checks activeHandle).
            VoiceTask(settings, cancellation, ActionLambda(this, 3, operation), 1).invoke()
        }
        // The callback throws once the operation is canceled, and the flag is true for every kind
        // except DOWNLOAD; a null result means no usable model files.
        val files = cancellation.execute { settings.verifyArtifacts({ cancellation.throwIfCancelled() }, operation.kind != PackOperation.DOWNLOAD) }
        if (files == null) {
            // Only ACTIVATE turns missing models into a download prompt, with the size in decimal
            // megabytes to one decimal place, e.g. totalBytes 12_345_678 shows "12.3". RESTORE,
            // PROBE and DOWNLOAD end MISSING instead.
            fail(operation, if (operation.kind == PackOperation.ACTIVATE) PackState.CONFIRM_DOWNLOAD else PackState.MISSING, false, if (operation.kind == PackOperation.ACTIVATE) { val value = stateFlow.value; "需要下载共计 ${String.format(Locale.ROOT, "%.1f", value.totalBytes / 1_000_000.0)} MB 的模型，是否继续？" } else "模型尚未下载，继续使用基础检测；开启增强时可确认下载。")
            return
        }
        // A probe (enhancement off) finds the models but leaves them off.
        if (operation.kind == PackOperation.PROBE) return fail(operation, PackState.READY, true, "增强已关闭，已下载模型保留")
        cancellation.throwIfCancelled()
        synchronized(lock) {
            // Rechecked under the lock because a newer call may have replaced or canceled this
            // operation during verification; the throw reaches `submit`, whose `fail` does nothing
            // for a replaced operation.
            if (task !== operation || cancellation.isCancelled()) throw CancellationException()
            stateFlow.value = stateFlow.value.copy(status = PackState.ENABLING, downloadedBytes = settings.totalBytes, message = "正在启用，继续使用基础检测", modelsPresent = true)
        }
        // Loaded outside the lock so that callers aren't blocked during the load; the token is
        // passed so the loader can stop early.
        val model = modelLoader(files, cancellation)
        cancellation.throwIfCancelled()
        // Publishes the model only if the operation is still current; clearing `task` leaves the
        // pack idle and enabled.
        synchronized(lock) {
            if (task !== operation || cancellation.isCancelled()) throw CancellationException()
            detector = model
            stateListener(true)
            task = null
            stateFlow.value = stateFlow.value.copy(status = PackState.READY, downloadedBytes = settings.totalBytes, message = "语言检测增强已启用，可离线使用", enabled = true, modelsPresent = true, downloadInProgress = false)
        }
    }

    /**
     * Final step of every operation, not only failed ones. It does nothing once `operation` is no
     * longer current, so a replaced operation can't overwrite its successor's state. Otherwise it
     * clears the detector, reports disabled, and sets downloadedBytes to totalBytes or 0 according
     * to modelsPresent.
     */
    private fun fail(operation: ActionCallback, status: PackState, modelsPresent: Boolean, message: String) {
        synchronized(lock) {
            if (task !== operation) return
            task = null
            detector = null
            stateListener(false)
            stateFlow.value = stateFlow.value.copy(status = status, message = message, downloadedBytes = if (modelsPresent) settings.totalBytes else 0L, enabled = false, modelsPresent = modelsPresent, downloadInProgress = false)
        }
    }

    /**
     * Runs once: RESTORE when storage() returns true, otherwise PROBE; both start in CHECKING.
     */
    fun start() {
        val operation: ActionCallback
        synchronized(lock) {
            if (started) return
            started = true
            val restoreEnabled = storage()
            stateListener(false)
            operation = start(if (restoreEnabled) PackOperation.RESTORE else PackOperation.PROBE, PackState.CHECKING, "正在检查本地模型，继续使用基础检测", false)
        }
        submit(operation)
    }

    /** Starts the download the user confirmed; ignored unless the confirmation is showing. */
    fun download() = launch(PackOperation.DOWNLOAD, PackState.DOWNLOADING, "下载中，继续使用基础检测") { task == null && it.status == PackState.CONFIRM_DOWNLOAD }

    /** Deletes the model files the user confirmed deleting; a running operation is canceled first. */
    fun delete() = launch(PackOperation.DELETE, PackState.DELETING, "正在删除检测模型，继续使用基础检测") { it.confirmDelete }

    /**
     * Shared by download and delete. It returns when `allowed` rejects the current state;
     * otherwise it clears the detector, replaces the task, cancels the previous token and queues
     * the new operation.
     */
    private fun launch(kind: PackOperation, status: PackState, message: String, allowed: (LanguageModelProgress) -> Boolean) {
        start()
        val previous: ActionCallback?
        val operation: ActionCallback
        synchronized(lock) {
            if (!allowed(stateFlow.value)) return
            previous = task
            detector = null
            stateListener(false)
            operation = start(kind, status, message, false)
        }
        previous?.cancellation?.cancel()
        submit(operation)
    }

    /**
     * Queues an ACTIVATE operation that verifies and loads local files, or asks for download
     * confirmation if they are missing. It is refused while enabled, while a prompt or delete
     * confirmation shows, during cancel or delete, or while an ACTIVATE, DOWNLOAD or RESTORE runs;
     * a running PROBE is replaced.
     */
    fun verify() {
        start()
        val previous: ActionCallback?
        val operation: ActionCallback
        synchronized(lock) {
            val current = stateFlow.value
            if (current.enabled || current.status == PackState.CONFIRM_DOWNLOAD || current.status == PackState.CANCELING || current.status == PackState.DELETING || current.confirmDelete || task?.kind in listOf(PackOperation.ACTIVATE, PackOperation.DOWNLOAD, PackOperation.RESTORE)) return
            previous = task
            detector = null
            stateListener(false)
            operation = start(PackOperation.ACTIVATE, PackState.VERIFYING, "校验中，继续使用基础检测", false)
        }
        previous?.cancellation?.cancel()
        submit(operation)
    }
}
