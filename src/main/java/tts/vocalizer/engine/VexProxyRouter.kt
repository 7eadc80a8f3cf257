/*
 * Runs text-to-speech engine calls in a separate native worker process and talks to it over an
 * abstract-namespace local socket. install must run first, because starting the worker needs the
 * stored application context. Each worker call goes through rpc, which starts the worker on demand
 * through ensureWorkerStarted and opens one connection per request. A request is an int code
 * followed by big-endian ints and length-prefixed UTF-8 strings, and the reply is read back on the
 * same connection. create also mirrors the caller's voice data directory into a hashed staging
 * folder under the app's files directory and arranges headers and resources into per-language
 * layouts. The worker process, socket name and staging root are volatile fields that are only
 * written under one lock.
 */
package tts.vocalizer.engine

import E1.b_2
import android.content.Context
import android.net.LocalSocket
import android.net.LocalSocketAddress
import android.os.SystemClock
import android.speech.tts.SynthesisCallback
import android.util.Log
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.util.Locale
import java.util.zip.ZipFile

internal object VexProxyRouter {
    /**
     * Held while the worker is started or stopped, and while rpc decides whether to stop it; the
     * volatile fields are read outside it.
     */
    private val lock = Any()
    /**
     * A shared voice directory is used only if it holds every one of these names as a regular
     * file; each one is then placed in the staging root and in three alias folders.
     */
    private val requiredFiles = listOf(
        "clm.dat",
        "clmnn.dat",
        "lid.dat",
        "msp.dat",
        "synth_med_fxd_bet3f22.dat",
        "sysdct.dat"
    )
    /**
     * Null until install runs: ensureWorkerStarted then fails, and discardStagedData and
     * pruneOrphanStaging return without doing anything.
     */
    @Volatile private var appContext: Context? = null
    @Volatile private var worker: Process? = null
    /**
     * A new name is made for each start, so rpc can compare names to tell whether the worker it
     * used has already been replaced.
     */
    @Volatile private var socketName: String? = null
    /**
     * Set on the first successful start and left in place by stopWorker.
     */
    @Volatile private var stageDir: File? = null

    @JvmStatic
    fun install(context: Context) {
        // The application context outlives the caller's context.
        appContext = context.applicationContext
    }

    @JvmStatic
    fun create(params: String?): Int {
        // Takes everything after the first "dataPath=" and trims it, so "x=1 dataPath= /v " gives
        // "/v", and any later text after the path is kept as part of the path.
        val source = params?.substringAfter("dataPath=", "")?.trim().orEmpty()
        // With no path, create returns handle 0 without contacting the worker.
        if (source.isEmpty()) return 0

        // If staging fails, the raw source path is sent instead, so the worker still gets a path.
        val staged = runCatching {
            ensureWorkerStarted()
            // ensureWorkerStarted sets stageDir before it returns, so this check only fails if
            // that call threw.
            val root = checkNotNull(stageDir)
            prepareDataDir(root, source)
        }.getOrElse { throwable ->
            traceLog(
                "data_stage_failed",
                "source=$source type=${throwable.javaClass.simpleName} message=${throwable.message}"
            )
            source
        }
        return runCatching {
            // Request code 1 carries the staged path, and the reply int becomes the handle; any
            // failure makes it 0.
            rpc { input, output ->
                output.writeInt(1)
                output.writeUtf(staged)
                traceLog("create_path", "source=$source worker=$staged")
                output.flush()
                input.readInt()
            }
        }.getOrElse { throwable ->
            Log.w(tag, "VEX worker create failed", throwable)
            0
        }
    }

    @JvmStatic
    fun destroy(handle: Int): Int = runCatching {
        rpc { input, output ->
            output.writeInt(2)
            output.writeInt(handle)
            output.flush()
            input.readInt()
        }
    }.getOrDefault(-1)

    @JvmStatic
    fun setProperty(type: Int, id: Int, value: Int): Int = runCatching {
        rpc { input, output ->
            output.writeInt(8)
            output.writeInt(type)
            output.writeInt(id)
            output.writeInt(value)
            output.flush()
            input.readInt()
        }
    }.getOrDefault(-1)

    @JvmStatic
    fun getAvailableLanguages(type: Int): String = runCatching {
        rpc { input, output ->
            output.writeInt(3)
            output.writeInt(type)
            output.flush()
            input.readUtf()
        }
    }.getOrDefault("")

    @JvmStatic
    fun getVoiceDetail(handle: Int, detail: String?): String = runCatching {
        rpc { input, output ->
            output.writeInt(5)
            output.writeInt(handle)
            output.writeUtf(detail.orEmpty())
            output.flush()
            input.readUtf()
        }
    }.getOrDefault("")

    @JvmStatic
    fun getLanguage(handle: Int): Array<String> = runCatching {
        rpc { input, output ->
            output.writeInt(4)
            output.writeInt(handle)
            output.flush()
            // The count is clamped, so a count of -5 reads no strings and a count of 10000 reads
            // only 4096.
            val count = input.readInt().coerceIn(0, 4096)
            Array(count) { input.readUtf() }
        }
    }.getOrDefault(emptyArray())

    @JvmStatic
    fun isAvailable(): Boolean = runCatching {
        rpc { input, output ->
            output.writeInt(0)
            output.flush()
            input.readInt() == 0
        }
    }.getOrDefault(false)

    @JvmStatic
    fun isLanguageAvailable(lang: Int, country: String?, variant: String?, spec: String?): Int {
        // Code 6 goes out in the order lang, country, variant, spec, with each null string sent as
        // empty.
        return invokeWorker(country, 6, variant, lang, spec)
    }

    @JvmStatic
    fun loadLanguage(lang: Int, country: String?, variant: String?, spec: String?): Int {
        // Same encoding as isLanguageAvailable, with code 7.
        return invokeWorker(country, 7, variant, lang, spec)
    }

    @JvmStatic
    fun stop(handle: Int): Int = runCatching {
        rpc { input, output ->
            output.writeInt(9)
            output.writeInt(handle)
            output.flush()
            input.readInt()
        }
    }.getOrDefault(-1)

    @JvmStatic
    fun synthesizeText(handle: Int, text: String?, callback: SynthesisCallback): Int {
        return runCatching {
            rpc { input, output ->
                output.writeInt(10)
                output.writeInt(handle)
                output.writeUtf(text.orEmpty())
                output.flush()
                while (true) {
                    // 20 passes rate, format and channel count to callback.start; 21 carries one
                    // PCM chunk; 22 reports done for status 0 and error otherwise.
                    when (input.readUnsignedByte()) {
                        20 -> {
                            val rate = input.readInt()
                            val format = input.readInt()
                            val channels = input.readInt()
                            callback.start(rate, format, channels)
                        }
                        21 -> {
                            val length = input.readInt()
                            // Caps one chunk at 1 MiB, so a corrupt length fails the call instead
                            // of allocating without limit.
                            if (length !in 0..1048576) throw IOException("bad PCM length")
                            val bytes = ByteArray(length)
                            input.readFully(bytes)
                            callback.audioAvailable(bytes, 0, length)
                        }
                        22 -> {
                            val status = input.readInt()
                            if (status == 0) {
                                callback.done()
                            } else {
                                callback.error(status)
                            }
                        }
                        // Leaves the loop and rpc with the worker's final int.
                        23 -> return@rpc input.readInt()
                        else -> throw IOException("unknown VEX worker event")
                    }
                }
                // Only satisfies the lambda's return type; the loop exits through the return or a
                // throw.
                @Suppress("UNREACHABLE_CODE")
                -1
            }
        }.getOrElse { throwable ->
            Log.w(tag, "VEX worker synthesis failed", throwable)
            -1
        }
    }

    /**
     * Shared encoding for codes 6 and 7: the code, arg3, then arg1, arg2 and arg4 as strings; -1
     * if the call fails.
     */
    private fun invokeWorker(arg1: String?, type: Int, arg2: String?, arg3: Int, arg4: String?): Int {
        return runCatching {
            rpc { input, output ->
                output.writeInt(type)
                output.writeInt(arg3)
                // The worker cannot tell null from an empty string.
                output.writeUtf(arg1.orEmpty())
                output.writeUtf(arg2.orEmpty())
                output.writeUtf(arg4.orEmpty())
                output.flush()
                input.readInt()
            }
        }.getOrDefault(-1)
    }

    // Sends one request to the worker; on failure the worker is stopped. A request that could not
    // reach it is retried once on a restarted worker; one that reached it is not replayed.
    private fun <T> rpc(body: (DataInputStream, DataOutputStream) -> T): T {
        ensureWorkerStarted()
        var lastError: Throwable? = null
        // At most two connection attempts are made.
        repeat(2) {
            // A restarted worker listens on a new socket name.
            val name = checkNotNull(socketName)
            // sent becomes true once connect succeeds, so only a failed connect is retried; a
            // later error, including a bad length thrown by body, is not.
            var sent = false
            try {
                LocalSocket().use { socket ->
                    socket.connect(LocalSocketAddress(name, LocalSocketAddress.Namespace.ABSTRACT))
                    // Each read blocks for at most 2500 ms.
                    socket.soTimeout = 2500
                    sent = true
                    DataInputStream(BufferedInputStream(socket.inputStream)).use { input ->
                        DataOutputStream(BufferedOutputStream(socket.outputStream)).use { output ->
                            return body(input, output)
                        }
                    }
                }
            } catch (throwable: Throwable) {
                lastError = throwable
                traceLog(
                    "rpc_error",
                    "type=${throwable.javaClass.simpleName} message=${throwable.message}"
                )
                synchronized(lock) {
                    // The name check keeps a worker that another thread has already restarted from
                    // being stopped.
                    if (socketName == name) stopWorker()
                }
                if (sent) throw IOException("VEX worker IPC failed", throwable)
                // If the restart throws, that exception leaves rpc before the second attempt.
                ensureWorkerStarted()
            }
        }
        // Reached only when both connects failed.
        throw IOException("VEX worker IPC unavailable", lastError)
    }

    /**
     * Returns early while the worker is alive and has a socket name. Otherwise it stages files,
     * launches the process under the lock, and then waits outside the lock for a ping answer.
     */
    private fun ensureWorkerStarted() {
        synchronized(lock) {
            val current = worker
            if (current?.isAlive == true && socketName != null) return
            // error throws IllegalStateException when install has not run.
            val context = appContext ?: error("VEX proxy has not been installed")
            val root = File(context.filesDir, "vex-worker")
            val libDir = File(root, "lib")
            traceLog("ensure_begin", "root=${root.absolutePath}")
            root.mkdirs()
            libDir.mkdirs()
            try {
                // Staging runs on every start but copies only files whose size differs.
                stageNativeLibs(context, libDir)
                val binary = File(root, "vex_worker32")
                stageWorkerBinary(context, binary)
                traceLog(
                    "staged",
                    "exe=${binary.length()} wrapper=${File(libDir, "libttsenginevocalizer.so").length()} " +
                        "engine=${File(libDir, "libdmt_vex.so").length()} " +
                        "mode=${binary.canExecute()}"
                )
            } catch (throwable: Throwable) {
                traceLog("stage_failed", "type=${throwable.javaClass.simpleName} message=${throwable.message}")
                throw throwable
            }
            val executable = File(root, "vex_worker32")
            // Process id plus uptime makes each start's socket name unique.
            val socket = "vocalizer_vex_${android.os.Process.myPid()}_${SystemClock.uptimeMillis()}"
            // The staged binary is handed to the system dynamic linker as an argument, not
            // executed directly.
            val command = listOf(
                "/system/bin/linker",
                executable.absolutePath,
                "--apk",
                context.applicationInfo.sourceDir,
                "--root",
                root.absolutePath,
                "--lib-dir",
                libDir.absolutePath,
                "--socket",
                socket
            )
            traceLog("command", command.joinToString("|"))
            val process = runCatching {
                ProcessBuilder(command).apply {
                    // The environment repeats the socket, root and library settings passed on the
                    // command line.
                    environment()["CLASSPATH"] = context.applicationInfo.sourceDir
                    environment()["VEX_WORKER_LIB_DIR"] = libDir.absolutePath
                    environment()["VEX_WORKER_ROOT"] = root.absolutePath
                    environment()["VEX_WORKER_SOCKET"] = socket
                    environment()["ANDROID_ROOT"] = "/system"
                    environment()["ANDROID_DATA"] = "/data"
                    environment()["ANDROID_RUNTIME_ROOT"] = "/apex/com.android.runtime"
                    environment()["ANDROID_ART_ROOT"] = "/apex/com.android.art"
                    // The staged libraries come first in the search path.
                    environment()["LD_LIBRARY_PATH"] =
                        "${libDir.absolutePath}:/apex/com.android.art/lib:" +
                            "/apex/com.android.runtime/lib/bionic:/system/lib"
                    // Merging stderr into stdout lets a single drain thread consume all output.
                    redirectErrorStream(true)
                }.start()
            }.getOrElse { throwable ->
                traceLog(
                    "process_start_failed",
                    "type=${throwable.javaClass.simpleName} message=${throwable.message}"
                )
                throw throwable
            }
            traceLog("process_started", "socket=$socket alive=${process.isAlive}")
            // The fields are published only after the process has started.
            worker = process
            socketName = socket
            stageDir = root
            // Drains the worker's output so it never blocks on a full pipe.
            Thread {
                runCatching { process.inputStream.bufferedReader().forEachLine { } }
            }.apply {
                isDaemon = true
                start()
            }
        }
        // Wait until the new worker answers a ping on its socket.
        val deadline = SystemClock.elapsedRealtime() + 2500L
        while (SystemClock.elapsedRealtime() < deadline) {
            try {
                // socketName is reread on each pass; if another thread stops the worker, it
                // becomes null, checkNotNull throws, and the loop tries again.
                val name = checkNotNull(socketName)
                LocalSocket().use { socket ->
                    socket.connect(LocalSocketAddress(name, LocalSocketAddress.Namespace.ABSTRACT))
                    DataOutputStream(socket.outputStream).use { output ->
                        DataInputStream(socket.inputStream).use { input ->
                            output.writeInt(0)
                            output.flush()
                            if (input.readInt() == 0) {
                                traceLog("ping_ok", "socket=$name")
                                return
                            }
                        }
                    }
                }
                // Answered but not ready yet: ask again right away.
                continue
            } catch (ignored: Throwable) {
                // Socket not listening yet.
            }
            // Each unanswered pass waits 25 ms.
            Thread.sleep(25)
        }
        // The process and socket name stay recorded after a timeout, so a later call whose process
        // is still alive takes the early return without pinging.
        val process = worker
        traceLog(
            "ping_timeout",
            "socket=${socketName} alive=${process?.isAlive} exit=${process?.let { runCatching { it.exitValue() }.getOrNull() }}"
        )
        throw IOException("VEX worker did not start")
    }

    /**
     * The lock is reentrant, so rpc can call this while already holding it; errors from destroy
     * are ignored, and stageDir is kept.
     */
    private fun stopWorker() {
        synchronized(lock) {
            runCatching { worker?.destroy() }
            worker = null
            socketName = null
        }
    }

    /**
     * Copies the two 32-bit ARM libraries out of the APK, skipping any whose existing size equals
     * the entry's uncompressed size.
     */
    private fun stageNativeLibs(context: Context, libDir: File) {
        val apk = context.applicationInfo.sourceDir
        ZipFile(apk).use { zip ->
            listOf(
                "lib/armeabi-v7a/libttsenginevocalizer.so",
                "lib/armeabi-v7a/libdmt_vex.so"
            ).forEach { entryName ->
                val entry = zip.getEntry(entryName) ?: throw IOException("missing $entryName")
                val target = File(libDir, entryName.substringAfterLast('/'))
                // If the zip does not record an entry's size, it is -1 and the library is copied
                // again on every start.
                if (!target.isFile || target.length() != entry.size) {
                    // The data goes to a .tmp file first and is renamed into place, so the real
                    // name never holds a half-written library.
                    val tmp = File(target.parentFile, "${target.name}.tmp")
                    zip.getInputStream(entry).use { raw ->
                        raw.buffered().use { input ->
                            tmp.outputStream().buffered().use { output -> input.copyTo(output) }
                        }
                    }
                    if (!tmp.renameTo(target)) {
                        tmp.delete()
                        throw IOException("cannot stage $entryName")
                    }
                }
                // The last call removes write permission for everyone, owner included; the mode is
                // set again even when the copy was skipped.
                target.setReadable(true, false)
                target.setExecutable(true, false)
                target.setWritable(false, false)
            }
        }
    }

    /**
     * Copies the worker executable from assets unless a file of the same size is already there,
     * then makes it readable, executable and writable for all.
     */
    private fun stageWorkerBinary(context: Context, target: File) {
        // The expected size comes from available() on a freshly opened asset stream.
        val size = context.assets.open(workerAsset).use { it.available().toLong() }
        if (target.isFile && target.length() == size) {
            target.setReadable(true, false)
            target.setExecutable(true, false)
            target.setWritable(true, false)
            return
        }
        target.parentFile?.mkdirs()
        val tmp = File(target.parentFile, "${target.name}.tmp")
        context.assets.open(workerAsset).use { raw ->
            raw.buffered().use { input ->
                tmp.outputStream().buffered().use { output -> input.copyTo(output) }
            }
        }
        // renameTo replaces the old file in one step; on failure the temp file is removed.
        if (!tmp.renameTo(target)) {
            tmp.delete()
            throw IOException("cannot stage $workerAsset")
        }
        target.setReadable(true, false)
        target.setExecutable(true, false)
        target.setWritable(true, false)
    }

    /**
     * Deletes every staging folder whose marker records this source, using the same
     * "source=<path>\n" line that prepareDataDir writes.
     */
    @JvmStatic
    fun discardStagedData(source: String?) {
        if (source.isNullOrBlank()) return
        val context = appContext ?: return
        val root = File(context.filesDir, "vex-worker/data")
        val children = root.listFiles() ?: return
        // Falls back to the absolute path when the canonical path cannot be resolved.
        val canonicalSource = runCatching { File(source).canonicalFile.absolutePath }
            .getOrDefault(File(source).absolutePath)
        children.forEach { staging ->
            val marker = runCatching {
                File(staging, ".stage-version").readText(StandardCharsets.UTF_8)
            }.getOrNull() ?: return@forEach
            // The trailing newline keeps "/a/b" from matching a marker for "/a/bc".
            if ("source=$canonicalSource\n" in marker) {
                runCatching { staging.deleteRecursively() }
                    .onFailure { Log.w(tag, "cannot discard VEX staging ${staging.absolutePath}", it) }
            }
        }
    }

    /**
     * Appends one line per event to a log file on shared external storage; any failure, such as a
     * missing storage permission, is ignored.
     */
    private fun traceLog(event: String, detail: String) {
        runCatching {
            val dir = File("/storage/emulated/0/SmartVoice/voices")
            // runCatching is inline, so this return leaves traceLog itself.
            if (!dir.isDirectory && !dir.mkdirs()) return
            File(dir, "vex-trace.log")
                .appendText(
                    buildString {
                        append("router ").append(event)
                        if (detail.isNotBlank()) append(' ').append(detail)
                        append('\n')
                    },
                    StandardCharsets.UTF_8
                )
        }
    }

    /**
     * Writes a 4-byte big-endian byte count and then the UTF-8 bytes, unlike
     * DataOutputStream.writeUTF; for example, "é" is written as length 2 followed by two bytes.
     */
    private fun DataOutputStream.writeUtf(value: String) {
        val bytes = value.toByteArray(StandardCharsets.UTF_8)
        writeInt(bytes.size)
        write(bytes)
    }

    private fun DataInputStream.readUtf(): String {
        val length = readInt()
        // Negative lengths and lengths above 16 MiB end the call with an IOException.
        if (length !in 0..16 * 1024 * 1024) throw IOException("bad string length")
        val bytes = ByteArray(length)
        readFully(bytes)
        return String(bytes, StandardCharsets.UTF_8)
    }

    private const val workerAsset = "vex_worker32"
    private const val tag = "VocalizerVexProxy"

    // --- staging helpers -------------------------------------------------

    // Hard link, else symbolic link, else plain copy.
    private fun linkOrCopy(src: File, dst: File) {
        runCatching { Files.deleteIfExists(dst.toPath()) }
        runCatching {
            Files.createLink(dst.toPath(), src.toPath())
            return
        }.onFailure {
            Log.i(tag, "hardlink failed for ${dst.name}: $it")
        }
        runCatching {
            Files.createSymbolicLink(dst.toPath(), src.toPath())
            return
        }.onFailure {
            Log.i(tag, "symlink failed for ${dst.name}: $it")
        }
        if (!src.exists()) {
            throw b_2(src, null, "The source file doesn't exist.")
        }
        if (dst.exists() && !dst.delete()) {
            throw b_2(src, dst, "Tried to overwrite the destination, but failed to delete it.")
        }
        // A directory source only gets an empty directory at dst; its contents are not copied.
        if (src.isDirectory) {
            if (!dst.mkdirs()) {
                throw FileSystemException(src, dst, "Failed to create target directory.")
            }
        } else {
            dst.parentFile?.mkdirs()
            src.inputStream().use { input ->
                dst.outputStream().use { output -> input.copyTo(output, 8192) }
            }
        }
    }

    /**
     * Recursively mirrors source into dstRoot, linking or copying regular files and skipping
     * anything that is neither a file nor a directory.
     */
    private fun copyTree(source: File, dstRoot: File) {
        val children = source.listFiles()
            ?: throw IOException("cannot read VEX data directory ${source.absolutePath}")
        for (child in children) {
            // Skipping the marker keeps the source's own marker from replacing the staging
            // folder's marker.
            if (child.name == ".stage-version") continue
            val dst = File(dstRoot, child.name)
            if (child.isDirectory) {
                // A directory that already exists is accepted.
                if (!dst.mkdirs() && !dst.isDirectory) {
                    throw IOException("cannot create staged VEX subdirectory ${dst.absolutePath}")
                }
                copyTree(child, dst)
            } else if (child.isFile) {
                linkOrCopy(child, dst)
            }
        }
    }

    /**
     * Returns the trimmed text of the first <tag>text</tag> match, ignoring case, or "" when there
     * is none; "<LangCode> JPN </LangCode>" gives "JPN". The text cannot contain '<', and tag is
     * placed into the pattern unescaped.
     */
    private fun extractTag(xml: String, tag: String): String =
        Regex("<$tag\\s*>\\s*([^<]+?)\\s*</$tag>", RegexOption.IGNORE_CASE)
            .find(xml)?.groupValues?.getOrNull(1)?.trim().orEmpty()

    /**
     * Returns source unchanged when it is not a directory. Otherwise it returns the staging folder
     * path with a trailing separator.
     */
    private fun prepareDataDir(root: File, source: String): String {
        val srcDir = File(source).canonicalFile
        if (!srcDir.isDirectory) return source

        // The folder name is the unsigned hex of the path's hashCode; for example, a hash of -1
        // gives "ffffffff".
        val hash = srcDir.path.hashCode().toUInt().toString(16)
        val dest = File(File(root, "data"), hash)
        val marker = File(dest, ".stage-version")
        // Changing the version text makes every existing staging folder rebuild. The source line
        // keeps two paths with the same hash from sharing a cached folder.
        val version = "vex-stage-13-symlinked-payload\nsource=${srcDir.absolutePath}\n"
        val cached = try {
            marker.isFile && marker.readText(StandardCharsets.UTF_8) == version
        } catch (ignored: Throwable) {
            false
        }
        if (!cached) {
            if (dest.exists()) {
                // A stale folder is wiped before copying again, so files left over from an older
                // layout do not remain.
                dest.deleteRecursively()
            }
            if (!dest.mkdirs() && !dest.isDirectory) {
                throw IOException("cannot create VEX data staging directory")
            }
            copyTree(srcDir, dest)
            // The marker is written last, so an interrupted copy is redone on the next call.
            marker.writeText(version, StandardCharsets.UTF_8)
        }

        var commonSummary = "missing"
        // Picks the first candidate folder that holds all the required files.
        val commonDir = candidateVoiceDirs().firstOrNull { dir -> requiredFiles.all { File(dir, it).isFile } }
        if (commonDir != null) {
            val layouts = listOf(
                File(dest, "common"),
                File(dest, "tts/common"),
                File(dest, "data/csdk/tts/common"),
            )
            for (d in layouts) {
                if (!d.mkdirs() && !d.isDirectory) {
                    throw IOException("cannot create common VEX directory ${d.absolutePath}")
                }
            }
            var linked = 0
            for (name in requiredFiles) {
                val src = File(commonDir, name)
                val canonical = File(dest, name)
                // A file of the same name already in the source data wins; linked counts only the
                // files that were added.
                if (!canonical.isFile) {
                    linkOrCopy(src, canonical)
                    linked++
                }
                for (alias in layouts) {
                    // Each alias points at the staging-root copy, not at the shared folder.
                    linkOrCopy(canonical, File(alias, name))
                }
            }
            // For example, "/x:6/6+commonLayouts=3" means six files were added and three alias
            // layouts exist.
            commonSummary = "${commonDir.absolutePath}:$linked/${requiredFiles.size}+commonLayouts=${layouts.size}"
        }

        // Prefers a root pipeline.hdr; otherwise it takes the first ve_pipeline_*.hdr found
        // anywhere, which includes headers written into the language folders on earlier calls.
        val selectedHeader = File(dest, "pipeline.hdr")
            .takeIf { it.isFile }
            ?: dest.walkTopDown().firstOrNull { candidate ->
                candidate.isFile &&
                    candidate.name.startsWith("ve_pipeline_", ignoreCase = true) &&
                    candidate.name.endsWith(".hdr", ignoreCase = true)
            }

        val layoutSummary = if (selectedHeader == null) {
            "missing-header"
        } else {
            runCatching {
                selectedHeader.readText(StandardCharsets.UTF_8)
            }.fold(
                onSuccess = { headerText -> stageVoiceLayout(dest, selectedHeader, headerText) },
                onFailure = { throwable -> "header-read-failed:${throwable.javaClass.simpleName}" }
            )
        }

        traceLog(
            "data_staged",
            "source=${srcDir.absolutePath} destination=${dest.absolutePath} " +
                "common=$commonSummary layout=$layoutSummary"
        )
        // A trailing separator marks a staged result.
        return "${dest.absolutePath}${File.separator}"
    }

    private fun stageVoiceLayout(dest: File, header: File, xml: String): String {
        // Maps the header's language code to a folder token: "zh" and "zho" become "mnc", "jpn"
        // becomes "jpj", and an empty code becomes "mnc".
        val langToken = extractTag(xml, "langcode").lowercase(Locale.ROOT).let { raw ->
            when (raw) {
                "zh", "zho" -> "mnc"
                "jpn" -> "jpj"
                else -> raw.ifEmpty { "mnc" }
            }
        }
        // Turns the voice name into a slug, so "Ting Ting 2" becomes "ting-ting-2", with "voice"
        // as the fallback.
        val voice = extractTag(xml, "voice").ifEmpty { extractTag(xml, "fevoice") }
            .lowercase(Locale.ROOT)
            .replace(Regex("[^a-z0-9]+"), "-")
            .trim('-')
            .ifEmpty { "voice" }
        val opModel = extractTag(xml, "voiceoperatingpoint").ifEmpty { extractTag(xml, "voicemodel") }
            .lowercase(Locale.ROOT)
            .replace(Regex("[^a-z0-9_-]+"), "")
            .ifEmpty { "bet3" }
        // Converts hertz to kilohertz, so 22050 gives "22" and 16 stays "16"; zero, negative or
        // unparsable values give "22".
        val freqYtag = extractTag(xml, "frequencyhz")
            .toIntOrNull()
            ?.let { freq ->
                val khz = if (freq >= 1000) freq / 1000 else freq
                if (khz > 0) khz.toString() else null
            }
            ?: "22"

        val langRoot = File(dest, "languages/$langToken/speech/ve")
        val langComp = File(dest, "languages/$langToken/speech/components")
        val rootRoot = File(dest, "$langToken/speech/ve")
        val rootComp = File(dest, "$langToken/speech/components")
        // Stops a language token containing ".." or similar from placing folders outside the
        // staging folder.
        if (listOf(langRoot, langComp, rootRoot, rootComp).any { !isInside(dest, it) }) {
            return "langcode-outside-staging"
        }
        for ((dir, failure) in listOf(
            langRoot to "mkdir-ve-failed",
            langComp to "mkdir-components-failed",
            rootRoot to "mkdir-raw-ve-failed",
            rootComp to "mkdir-raw-components-failed",
        )) {
            if (!dir.mkdirs() && !dir.isDirectory) {
                return failure
            }
        }

        val canonicalNames = listOf(
            "ve_pipeline_${langToken}_${voice}_${freqYtag}_$opModel.hdr",
            "ve_pipeline_${langToken}_${voice}_$opModel.hdr",
        ).distinct()

        if (canonicalNames.any { !isInside(langRoot, File(langRoot, it)) || !isInside(rootRoot, File(rootRoot, it)) }) {
            return "header-name-outside-staging"
        }

        // The same header text is written under both names in both ve folders.
        for (name in canonicalNames) {
            File(langRoot, name).writeText(xml, StandardCharsets.UTF_8)
            File(rootRoot, name).writeText(xml, StandardCharsets.UTF_8)
        }

        // Only top-level .dat files and voice_*.xml files count; && binds tighter than ||.
        val resources = dest.listFiles()?.filter { f ->
            f.isFile && (
                f.name.endsWith(".dat", ignoreCase = true) ||
                    f.name.startsWith("voice_", ignoreCase = true) &&
                    f.name.endsWith(".xml", ignoreCase = true)
                )
        }.orEmpty()

        for (resource in resources) {
            linkOrCopy(resource, File(langRoot, resource.name))
            linkOrCopy(resource, File(langComp, resource.name))
            linkOrCopy(resource, File(rootRoot, resource.name))
            linkOrCopy(resource, File(rootComp, resource.name))
        }

        // The root pipeline.hdr is removed once it has been renamed, so later cached calls find
        // the renamed copies instead.
        if (header.name.endsWith("pipeline.hdr")) {
            header.delete()
        }

        return "lang=$langToken voice=$voice freq=$freqYtag model=$opModel headers=${canonicalNames.size} " +
            "resources=${resources.size} aliases=0"
    }

    /**
     * Compares canonical paths, so ".." and symbolic links are resolved first. The separator
     * suffix keeps "/a/bc" from counting as inside "/a/b".
     */
    private fun isInside(base: File, target: File): Boolean {
        val basePath = base.canonicalFile.path
        val targetPath = target.canonicalFile.path
        return targetPath == basePath || targetPath.startsWith(basePath + File.separator)
    }

    /**
     * Fixed folders are checked first in the listed order, then any ve_ folders under the voices
     * directory in the order listFiles returns them.
     */
    private fun candidateVoiceDirs(): List<File> = buildList {
        add(File("/storage/emulated/0/SmartVoice/voices/ve340-common"))
        add(File("/storage/emulated/0/SmartVoice/voices/ve360-common"))
        add(File("/storage/emulated/0/Project/VocalizerTTS-0.6.1/voicepacks/ve360"))
        add(File("/storage/emulated/0/SmartVoice/voices/ve_zho_chn_tingting-ml_embedded_high_3.7.1"))
        File("/storage/emulated/0/SmartVoice/voices")
            .listFiles()
            ?.filter { it.isDirectory && it.name.startsWith("ve_") }
            ?.let { addAll(it) }
    }

    /**
     * Deletes staging folders that have no readable marker, or whose recorded source no longer
     * exists.
     */
    @JvmStatic
    fun pruneOrphanStaging() {
        val context = appContext ?: return
        val root = File(context.filesDir, "vex-worker/data")
        root.listFiles()?.forEach { staging ->
            val marker = runCatching {
                File(staging, ".stage-version").readText(StandardCharsets.UTF_8)
            }.getOrNull()
            if (marker == null) {
                runCatching { staging.deleteRecursively() }
                return@forEach
            }
            // "." does not match a newline, so only the rest of the source line is captured.
            val source = Regex("source=(.+)")
                .find(marker)?.groupValues?.getOrNull(1)?.trim()
            if (source.isNullOrBlank() || !File(source).exists()) {
                val removed = runCatching { staging.deleteRecursively() }.isSuccess
                if (removed) {
                    Log.i(tag, "pruned orphan VEX staging ${staging.name} -> $source")
                }
            }
        }
    }
}
