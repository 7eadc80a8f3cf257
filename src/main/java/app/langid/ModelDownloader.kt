/*
 * Downloads a fixed list of model artifacts into modelDir, checks each against its declared size
 * and SHA-256 digest, and marks the set usable with a "ready" file whose text must equal a
 * manifest built from that list. download stages each artifact as "<name>.download", runs
 * fileCallback on it, then moves every staged file onto its final name and atomically renames
 * "ready.download" to "ready". A failure deletes what the current phase wrote. isComplete is the
 * cheap check of marker text and file sizes, while verifyArtifacts rehashes only when the length
 * and modified-time pairs differ from those cached in fileStamps.
 */
package app.langid

import app.dictionary.DictionaryCallback
import app.download.CancellationToken
import app.download.DownloadException
import app.download.DownloadRequest
import app.download.HttpDownloader
import app.tts.service.ActionLambda
import functions.Clock
import java.io.File
import java.io.IOException
import java.net.URL
import java.net.URLConnection
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import lambdas.HexEncoder

public class ModelDownloader(public val modelDir: File, private val artifacts: List<Artifact> = defaultArtifacts) {
    private val baseUrl: String =
        "https://downloads.example/language-models/language-model-v1"
    private val downloadCallback: (URL) -> URLConnection = HexEncoder(8)
    /**
     * Invoked on each staged file before promotion, and on each installed file after its digest
     * matches in verifyFileDigest.
     */
    private val fileCallback: (File) -> Unit = HexEncoder(9)
    private val readyFile: File = File(modelDir, "ready")
    private val readyDownloadFile: File = File(modelDir, "ready.download")
    /**
     * Length and lastModified per artifact, in artifact order; null means there is no snapshot to
     * trust, so the next verifyArtifacts call rehashes.
     */
    private var fileStamps: List<Pair<Long, Long>>? = null
    /**
     * The ready file must match this text exactly, so changing the artifact list makes an existing
     * installation count as incomplete.
     */
    private val manifestText: String = artifacts.joinToString("\n", transform = HexEncoder(12))
    /**
     * For the default list: 150,836,676 + 930,203 = 151,766,879 bytes.
     */
    public val totalBytes: Long
        get() {
            val artifacts2: List<Artifact> = this.artifacts
            var sum: Long = 0L
            for (it in artifacts2) sum += it.bytes
            return sum
        }

    /**
     * The name rules keep every artifact path inside modelDir. Any broken rule (empty list,
     * duplicate name, size of zero or less, digest that is not 64 lowercase hex characters) makes
     * require throw IllegalArgumentException.
     */
    init {
        require(artifacts.isNotEmpty())
        require(artifacts.map { it.name }.toSet().size == artifacts.size)
        for (it4 in artifacts) {
            require(
                it4.name.matches(Regex("[a-zA-Z0-9._-]+")) &&
                        it4.name != "." && it4.name != ".." &&
                        it4.bytes > 0 && it4.sha256.matches(Regex("[0-9a-f]{64}"))
            )
        }
    }

    public fun download(
        cancellationToken: CancellationToken,
        dispatcher: Clock,
        progress: ActionLambda
    ) {
        dispatcher.a()
        // An existing installation is only verified, with no network access, and the digests are
        // recomputed only when the stamps changed.
        if (isComplete()) {
            progress.invoke(LanguageModelProgress(PackState.VERIFYING, totalBytes, totalBytes))
            verifyArtifacts(dispatcher, false)
            dispatcher.a()
            cancellationToken.complete()
            progress.invoke(LanguageModelProgress(PackState.READY, totalBytes, totalBytes))
            return
        }
        if (baseUrl.isBlank()) {
            throw IOException("下载源尚未配置，继续使用基础检测")
        }
        if (!modelDir.isDirectory && !modelDir.mkdirs()) throw IOException("无法创建模型目录")
        // Cleared so that no stale snapshot outlives files that are about to be replaced.
        fileStamps = null
        val files: List<File> = artifacts.map {
            File(
                modelDir,
                it.name + ".download"
            )
        }
        // Collects HttpDownloader's temporary files for every staged file, so both the success
        // path and the failure path can remove them.
        val temporaryFiles: ArrayList<File> = ArrayList<File>()
        for (artifactFile in files) {
            temporaryFiles.addAll(HttpDownloader.tempFilesFor(artifactFile))
        }
        val committedFiles: List<File> = artifacts.map { File(modelDir, it.name) }
        // Bytes of the artifacts that finished downloading and passed the callback, shared by
        // reference with the progress handler; it is 150,836,676 after the first default artifact.
        val completedBytes = Ref.LongRef()
        var state: Int = 0 // 0 -> downloading, 1 -> promoting files
        try {
            // The old marker goes first, so an interrupted run never leaves "ready" beside
            // artifacts that are only partly replaced.
            deleteFilesOrFail(
                listOf(
                    readyFile,
                    readyDownloadFile
                )
            )?.let { throw it }
            for ((artifact, outputFile) in artifacts.zip(files)) {
                dispatcher.a()
                downloadArtifact(
                    artifact,
                    outputFile,
                    cancellationToken,
                    dispatcher,
                    SettingsActionHandler(progress, completedBytes, this, 0)
                )
                // Example: for the second default artifact, 150,836,676 + 930,203 gives
                // 151,766,879.
                val downloadedBytes = completedBytes.element + artifact.bytes
                dispatcher.a()
                progress.invoke(
                    LanguageModelProgress(PackState.VERIFYING, downloadedBytes, totalBytes)
                )
                dispatcher.a()
                try {
                    fileCallback.invoke(outputFile)
                } catch (error: Exception) {
                    if (error is InterruptedException) {
                        // Catching InterruptedException clears the thread's flag; setting it again
                        // lets callers and the interruptedDownload check still see it.
                        Thread.currentThread().interrupt()
                    }
                    // A pending cancellation wins over the callback failure.
                    try {
                        dispatcher.a()
                    } catch (cancellation: CancellationException) {
                        // Throwable refuses to suppress itself, so the same exception is never
                        // added to itself.
                        if (cancellation !== error) {
                            cancellation.addSuppressed(error)
                        }
                        throw cancellation
                    }
                    throw error
                }
                dispatcher.a()
                // An artifact counts toward progress only after the callback has accepted it.
                completedBytes.element += artifact.bytes
            }
            dispatcher.a()
            progress.invoke(
                LanguageModelProgress(PackState.ENABLING, totalBytes, totalBytes)
            )
            dispatcher.a()
            // From here a failure also deletes the committed files and the marker, since the
            // directory may hold a mix of old and new artifacts.
            state = 1
            for (index in artifacts.indices) {
                dispatcher.a()
                // REPLACE_EXISTING overwrites an earlier copy of the artifact; these moves are not
                // requested as atomic.
                Files.move(
                    files[index].toPath(),
                    committedFiles[index].toPath(),
                    StandardCopyOption.REPLACE_EXISTING
                )
                dispatcher.a()
            }
            // The marker is written under a temporary name and then renamed atomically, so "ready"
            // is either absent or holds the full manifest.
            readyDownloadFile.writeText(manifestText)
            dispatcher.a()
            Files.move(
                readyDownloadFile.toPath(),
                readyFile.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE
            )
            dispatcher.a()
            // The stamps are taken after promotion but stored only once cleanup and completion
            // succeed, so a later verifyArtifacts(false) can skip rehashing.
            val committedStamps: List<Pair<Long, Long>> =
                committedFiles.map { first ->
                    Pair(first.length(), first.lastModified())
                }
            deleteFilesOrFail(temporaryFiles + readyDownloadFile)?.let { throw it }
            dispatcher.a()
            cancellationToken.complete()
            fileStamps = committedStamps
        } catch (error: Throwable) {
            fileStamps = null
            // Partial downloads are kept after a download failure that was not a cancellation.
            val interruptedDownload: Boolean =
                state == 0 && error is DownloadException &&
                        !cancellationToken.isCancelled() &&
                        !Thread.currentThread().isInterrupted
            // Example: a DownloadException in state 0 without cancellation deletes only
            // ready.download and keeps the partial files for a later run. A failure after
            // promotion began deletes the marker, the committed files, ready.download and the
            // temporary files. A cleanup failure is thrown with the original error attached as
            // suppressed.
            deleteFilesOrFail(
                (if (state != 0) listOf(readyFile) + committedFiles else emptyList()) +
                        listOf(readyDownloadFile) +
                        if (interruptedDownload) emptyList() else temporaryFiles
            )?.let { cleanup ->
                cleanup.addSuppressed(error)
                throw cleanup
            }
            throw error
        }
        // READY is reported only after the whole try block has succeeded.
        progress.invoke(
            LanguageModelProgress(PackState.READY, totalBytes, totalBytes)
        )
    }

    /**
     * Synchronized on the instance. NOFOLLOW_LINKS means a symbolic link counts as present even if
     * its target is gone.
     */
    @Synchronized
    public fun hasPendingFiles(): Boolean =
        listPendingFiles().any { f ->
            Files.exists(f.toPath(), LinkOption.NOFOLLOW_LINKS)
        }

    /**
     * Any exception, such as a read error, yields false. The marker is read only when it is at
     * most 4096 bytes, and the artifacts are checked by size alone, without hashing.
     */
    public fun isComplete(): Boolean = runCatching {
        readyFile.isFile && readyFile.length() <= 4096 &&
                readyFile.readText(Charsets.UTF_8) == manifestText &&
                artifacts.all { a -> File(modelDir, a.name).run { isFile && length() == a.bytes } }
    }.getOrDefault(false)

    /**
     * Lists the final artifact files as well as the markers and temporary files: every path a
     * download can create.
     */
    public fun listPendingFiles(): List<File> =
        listOf(readyFile, readyDownloadFile) +
                artifacts.flatMap { artifact ->
                    listOf(File(modelDir, artifact.name)) +
                            HttpDownloader.tempFilesFor(File(modelDir, artifact.name + ".download"))
                }

    public fun downloadArtifact(
        artifact: Artifact,
        out: File,
        token: CancellationToken,
        dispatcher: Clock,
        pauseDuringWarning: SettingsActionHandler
    ) {
        dispatcher.a()
        // Trailing slashes are trimmed first, so a base of "x/" and the name main.vlid give
        // "x/main.vlid" with a single separator.
        val downloadUrl = "${baseUrl.trimEnd('/')}/${artifact.name}"
        HttpDownloader(downloadCallback).download(
            DownloadRequest(
                downloadUrl,
                artifact.bytes,
                artifact.sha256
            ),
            out,
            token,
            DictionaryCallback(dispatcher, 2, pauseDuringWarning)
        )
        dispatcher.a()
    }

    /**
     * Returns null when the installation is incomplete, otherwise the files in artifact order.
     * Digests are recomputed when reverify is true or the stamps changed, which includes the first
     * call after construction, when fileStamps is null. A failure other than cancellation deletes
     * only the ready marker, so isComplete turns false while the artifact files stay.
     */
    public fun verifyArtifacts(clock: Clock, reverify: Boolean): List<File>? {
        clock.a()
        if (!isComplete()) return null
        val files: List<File> = artifacts.map { File(modelDir, it.name) }
        val stamps: List<Pair<Long, Long>> = files.map {
            Pair(it.length(), it.lastModified())
        }
        if (reverify || stamps != this.fileStamps) {
            try {
                for ((artifact, file) in artifacts.zip(files)) {
                    verifyFileDigest(file, artifact, clock)
                }
                clock.a()
                this.fileStamps = stamps
            } catch (error: Exception) {
                this.fileStamps = null
                if (error !is CancellationException) {
                    deleteFilesOrFail(listOf(readyFile))?.let { cleanup ->
                        cleanup.addSuppressed(error)
                        throw cleanup
                    }
                }
                throw error
            }
        }
        clock.a()
        return files
    }

    public fun verifyFileDigest(file: File, artifact: Artifact, clock: Clock) {
        try {
            clock.a()
            // The size check comes first, so a file of the wrong length is never hashed.
            if (file.length() != artifact.bytes) throw IOException("模型文件大小不匹配")
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().buffered().use { input ->
                val buffer = ByteArray(0x10000)
                readBuffer@ while (true) {
                    clock.a()
                    val bytesRead = input.read(buffer)
                    clock.a()
                    if (bytesRead < 0) break@readBuffer
                    digest.update(buffer, 0, bytesRead)
                }
            }
            clock.a()
            // The hex text built from the digest must equal artifact.sha256 character for
            // character.
            if (digest.digest().joinToString("", transform = HexEncoder(13)) != artifact.sha256) {
                throw IOException("模型 SHA-256 校验失败")
            }
            clock.a()
            fileCallback.invoke(file)
            clock.a()
        } catch (error: Exception) {
            if (error is InterruptedException) {
                // Restores the interrupt flag that throwing InterruptedException cleared.
                Thread.currentThread().interrupt()
            }
            // A pending cancellation wins over the verification failure.
            try {
                clock.a()
            } catch (cancellation: CancellationException) {
                if (cancellation !== error) {
                    cancellation.addSuppressed(error)
                }
                throw cancellation
            }
            throw error
        }
    }

    public companion object {
        /**
         * Two artifacts, each with its exact byte size and expected digest.
         */
        public val defaultArtifacts: List<Artifact> = listOf(
            Artifact(
                "main.vlid",
                150_836_676L,
                "29e83f48c0351eb5405b153e77e03cd97dd8de2b1bdd07711621248987720dcd"
            ),
            Artifact(
                "short.vlid",
                930_203L,
                "a1d01a1fc30d1bd5f4f0cbec4daa82f715e8809c21b212cbbbeb62e042da5b6c"
            )
        )

        /**
         * Returns an error instead of throwing it, so callers can attach their own failure as
         * suppressed. Paths are deduplicated by absolute path, and files that are already missing
         * count as success.
         */
        public fun deleteFilesOrFail(files: List<File>): IOException? {
            val unique: List<File> = files.distinctBy { it.absolutePath }
            val failures: ArrayList<Pair<File, Exception>> = ArrayList()
            for (file in unique) {
                try {
                    Files.deleteIfExists(file.toPath())
                } catch (error: Exception) {
                    failures.add(Pair(file, error))
                }
            }
            val remaining: List<File> = unique.filter { file ->
                try {
                    Files.exists(file.toPath(), LinkOption.NOFOLLOW_LINKS)
                } catch (error: Exception) {
                    failures.add(Pair(file, error))
                    true
                }
            }
            if (failures.isEmpty() && remaining.isEmpty()) return null
            val details: List<String> = buildList {
                if (remaining.isNotEmpty()) {
                    add("残留：" + remaining.joinToString(transform = HexEncoder(10)))
                }
                if (failures.isNotEmpty()) {
                    add("失败：" + failures.joinToString(transform = HexEncoder(11)))
                }
            }
            // Every delete or existence-check error is attached as suppressed, besides being named
            // in the message.
            return IOException("无法删除语言模型文件；${details.joinToString("；")}").apply {
                failures.forEach { pair -> addSuppressed(pair.second) }
            }
        }
    }
}
