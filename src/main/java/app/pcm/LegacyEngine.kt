/*
 * Adapts a bundled native speech engine to the EngineBridge contract in one of two modes chosen by
 * baseDir. In pack mode, with baseDir set, one instance owns a HandlerThread, creates the engine
 * on it through initEngine, enumerates voices with loadVoices, and runs each synthesis as a
 * SpeakRequest that runRequest waits on. In router mode, with baseDir null, a call resolves the
 * voice to a pack directory, fetches or creates a child LegacyEngine from a small access-ordered
 * cache, and delegates to the child's synthesizeWith. stop() bumps a generation counter, so any
 * call that captured an older value returns -100 without speaking. packLock serialises synthesis,
 * release and discovery, while requestLock and engineLock guard the active request and the engine
 * thread.
 */
package app.pcm

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.util.Log
import com.nuance.android.vocalizer.VocalizerEngine
import com.nuance.android.vocalizer.VocalizerVoice
import dispatch.EngineMessage
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Collections
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import java.util.regex.Pattern
import java.util.zip.CRC32
import java.util.zip.CheckedInputStream
import app.langid.LanguageTags
import pending.PendingRequestHolder
import scrolling.HdrPackageParser
import app.regex.DeferredTask
import app.stream.SynthesisTiming
import app.worker.WorkerTask
import tts.vocalizer.VocalizerApp
import tts.vocalizer.engine.EngineBridge
import tts.vocalizer.engine.PcmSink
import tts.vocalizer.voice.VoiceEntry
import app.voice2.TtsSettings
import app.voice2.VoicePackUtils

/** Engine bridge for the bundled legacy Vocalizer library. With a [baseDir] it drives one
 * pack on its own engine thread; without one it routes each request to a cached per-pack
 * child engine. */
class LegacyEngine(
    val vocalizerApp: VocalizerApp,
    val baseDir: File?
) : EngineBridge {
    /**
     * Guards creation and teardown of engineThread and engineHandler, and is the monitor that
     * initEngine waits on until ready or initFailed changes.
     */
    val engineLock = Any()
    val packLock = Any()
    /**
     * Guards handing activeRequest between synthesizeWith, stop, failRequest and releaseRequest,
     * so that a cancel cannot slip between a check and a post.
     */
    val requestLock = Any()
    val requestIds = AtomicLong()
    /**
     * Incremented by every stop(); a call whose captured value no longer matches is treated as
     * cancelled.
     */
    val generation = AtomicLong()
    val pendingHolder = PendingRequestHolder(this)
    /**
     * In pack mode, the request currently in flight; stop() cancels it, and releaseRequest clears
     * it only if it is still the same object.
     */
    @Volatile var activeRequest: SpeakRequest? = null
    var engineThread: HandlerThread? = null
    @Volatile var engineHandler: Handler? = null
    @Volatile var engine: VocalizerEngine? = null
    @Volatile var ready = false
    @Volatile var initFailed = false
    var cachedKey: String? = null
    /**
     * Maps voice id to engine voice. loadVoices replaces the whole map with an unmodifiable one,
     * so readers see either the old set or the new set.
     */
    @Volatile var voices: Map<String, VocalizerVoice> = emptyMap()
    /**
     * Starts as baseDir and is retargeted by listVoices; toVoiceEntry uses it as the owning path
     * of every entry it builds.
     */
    @Volatile var packDir: File? = baseDir

    /**
     * Router mode only. Access order is true, so iteration starts at the least recently used
     * child. The key is the pack's absolute path.
     */
    val engineCache = LinkedHashMap<String, LegacyEngine>(4, 0.75f, true)
    /**
     * Maps a voice tag, or the voice id when the tag is "engine", to the canonical pack directory
     * found for it.
     */
    val resolvedFiles = HashMap<String, File>()
    /**
     * The child currently running a routed call, so that stop() can reach it.
     */
    @Volatile var activeEngine: LegacyEngine? = null

    companion object {
        // Most per-pack child engines kept alive at once.
        private const val CACHE_CAP = 2
    }

    // Requested speech parameters, clamped and sent to the engine by [applyParams].
    @Volatile var speechRate: Int = TtsSettings.DEFAULT.rate
    @Volatile var speechPitch: Int = TtsSettings.DEFAULT.pitch
    @Volatile var speechVolume: Int = TtsSettings.DEFAULT.volume

    // Values last sent to the engine; Int.MIN_VALUE means never sent.
    var appliedRate = Int.MIN_VALUE
    var appliedPitch = Int.MIN_VALUE
    var appliedVolume = Int.MIN_VALUE

    /** Sends the clamped volume, rate and pitch to [engine], each only when it changed. */
    fun applyParams(engine: VocalizerEngine) {
        // Example: a stored rate of 650 is clamped to 500 and sent once; a later rate of 700 also
        // clamps to 500, so nothing is sent again.
        val volume = speechVolume.coerceIn(0, 100)
        val rate = speechRate.coerceIn(0, 500)
        val pitch = speechPitch.coerceIn(0, 200)
        // Because of the sentinel, the first call after a reset always sends all three values.
        if (volume != appliedVolume) {
            engine.setSpeechVolume(volume)
            appliedVolume = volume
        }
        if (rate != appliedRate) {
            engine.setSpeechRate(rate)
            appliedRate = rate
        }
        if (pitch != appliedPitch) {
            engine.setSpeechPitch(pitch)
            appliedPitch = pitch
        }
    }

    override fun name(): String = "legacy"

    /**
     * Goes through the whole path, including engine init and voice restore, but runRequest returns
     * 0 after speak setup without waiting for completion.
     */
    override fun prepare(voice: VoiceEntry) {
        // A null text loads the voice without speaking.
        synthesize(null, voice, CancellablePcmSink())
    }

    override fun release() {
        if (baseDir != null) {
            // Captured before stop() so that the pending-holder entry for this request can be
            // cleared once activeRequest is reset.
            val request = activeRequest
            stop()
            synchronized(packLock) {
                val thread: HandlerThread?
                val handler: Handler?
                synchronized(engineLock) {
                    // Read under engineLock, the lock under which initEngine starts the thread.
                    handler = engineHandler
                    thread = engineThread
                }
                val owner = engine
                if (handler != null && owner != null) {
                    // Runs a DeferredTask built from the owner engine on the engine thread,
                    // waiting up to 15 s, before that thread is told to quit.
                    runOnEngineThread(DeferredTask(owner, 1, this), 15_000L, null)
                }
                voices = emptyMap()
                ready = false
                initFailed = false
                cachedKey = null
                // Resetting the sentinels makes applyParams resend every value to whatever engine
                // is created next.
                appliedRate = Int.MIN_VALUE
                appliedPitch = Int.MIN_VALUE
                appliedVolume = Int.MIN_VALUE
                activeRequest = null
                request?.let { if (pendingHolder.request === it) pendingHolder.request = null }
                synchronized(engineLock) {
                    engineHandler = null
                    engineThread = null
                }
                // quitSafely lets messages that are already due run before the looper stops.
                thread?.quitSafely()
            }
            return
        }
        stop()
        synchronized(packLock) {
            // In router mode, each child tears down its own thread and engine.
            engineCache.values.forEach(LegacyEngine::release)
            engineCache.clear()
            resolvedFiles.clear()
        }
    }

    /** Discovers every directly loadable private pack. Each lists its own voices. */
    override fun scan(): List<VoiceEntry> = synchronized(packLock) {
        val entries = mutableListOf<VoiceEntry>()
        try {
            for (dir in VoicePackUtils.collectCandidates(vocalizerApp.storageDirs()))
                // In router mode, listVoices goes through a child per directory, so a scan can
                // create children and evict older ones once more than two packs exist.
                if (VoicePackUtils.isBrokerDir(dir)) entries += listVoices(dir)
        } catch (e: IOException) {
            throw IllegalStateException("Legacy pack discovery failed", e)
        }
        entries
    }

    /**
     * Only stores the values; applyParams clamps them and sends them to the engine.
     */
    override fun setParams(rate: Int, pitch: Int, volume: Int) {
        speechRate = rate
        speechPitch = pitch
        speechVolume = volume
    }

    override fun stop() {
        // Bumped first, so a synthesizeWith that has not yet registered a request still sees the
        // new generation and bails out.
        generation.incrementAndGet()
        activeEngine?.stop()
        synchronized(requestLock) {
            val request = activeRequest ?: return
            // Set under the request's own monitor, which runOnEngineThread uses for its wait loop.
            synchronized(request) { request.cancelRequested = true }
            request.sink.cancel()
            val owner = engine
            if (owner != null) {
                try {
                    // Called directly from the stopping thread; any error is only logged, and an
                    // EngineMessage for the owner is then posted to the engine thread as well.
                    owner.stop()
                } catch (e: Throwable) {
                    Log.w("Vocalizer", "Legacy inline stop: $e")
                }
            }
            if (owner != null) engineHandler?.post(EngineMessage(owner, 3, this))
            request.cancel()
        }
        // Wakes initEngine's wait on engineLock so it can notice cancellation.
        synchronized(engineLock) { (engineLock as Object).notifyAll() }
    }

    override fun supportsDirectStreaming(): Boolean = true

    override fun synthesize(text: String?, voice: VoiceEntry, sink: PcmSink): Int {
        DiagnosticLog.logRedacted("driver.legacy_request", text, "voice=${voice.id}")
        val timing = SynthesisTiming()
        // The generation is captured once here; every later check compares against this value.
        val status = synthesizeWith(text, voice, sink, generation.get(), timing)
        val timingDetail = timing.summary()?.let { " $it" }.orEmpty()
        DiagnosticLog.logEvent(
            "driver.legacy_result",
            "voice=${voice.id} rc=$status bytes=${sink.hasAudio()}$timingDetail"
        )
        return status
    }

    fun synthesizeWith(
        text: String?,
        voice: VoiceEntry,
        sink: PcmSink,
        generation: Long,
        timing: SynthesisTiming
    ): Int = synchronized(packLock) {
        // -100 is the cancelled code used throughout. A sink that is already finished is also
        // treated as cancelled.
        if (generation != this.generation.get() || sink.isFinished) {
            if (!sink.isFinished) sink.cancel()
            return -100
        }
        if (baseDir == null) return synthesizeFromPack(text, voice, sink, generation, timing)
        val request = SpeakRequest("sv-legacy-${requestIds.incrementAndGet()}", voice, sink)
        synchronized(requestLock) {
            activeRequest = request
            // Re-checked under requestLock: if stop() ran after the first check, it could not see
            // this request, so it is cancelled here instead.
            if (generation != this.generation.get()) {
                sink.cancel()
                request.cancel()
            }
        }
        return try {
            runRequest(request, text, voice, sink, timing)
        } finally {
            // releaseRequest clears activeRequest only if it still points to this request.
            releaseRequest(request)
        }
    }

    fun synthesizeFromPack(
        text: String?,
        voice: VoiceEntry,
        sink: PcmSink,
        generation: Long,
        timing: SynthesisTiming
    ): Int = try {
        // Resolving the file may throw, and engineFor may evict and release another child.
        val owner = engineFor(resolveVoiceFile(voice))
        // The child compares against its own counter, so its current value is captured rather than
        // this engine's.
        val ownerGeneration = owner.generation.get()
        // Published so that stop() can reach the child engine.
        activeEngine = owner
        if (generation != this.generation.get() || sink.isFinished) {
            if (!sink.isFinished) sink.cancel()
            -100
        } else {
            // Parameters are copied to the child only for real speech, so prepare leaves the
            // child's parameters untouched.
            if (text != null) owner.setParams(speechRate, speechPitch, speechVolume)
            owner.synthesizeWith(text, voice, sink, ownerGeneration, timing)
        }
    } catch (throwable: Throwable) {
        Log.w("Vocalizer", "Legacy pack unavailable: ${voice.id}", throwable)
        // Any failure while routing, from resolving to the child's run, is reported to the sink as
        // -2.
        sink.fail(-2)
        -2
    } finally {
        activeEngine = null
    }

    /** Runs one request on this pack's engine: init, voice restore, speak setup, then
     * waits for the engine's completion code. */
    fun runRequest(
        request: SpeakRequest,
        text: String?,
        voice: VoiceEntry,
        sink: PcmSink,
        timing: SynthesisTiming
    ): Int {
        // Codes: -100 cancelled, -1 engine or thread failure, -2 voice missing or not restorable,
        // -3 completed with no audio, 0 success.
        if (!initEngine(request)) {
            if (request.cancelRequested) return -100
            sink.fail(-1)
            return -1
        }
        // Voices are reloaded only when the requested id is missing, for example after release()
        // emptied the map.
        if (voice.id !in voices) {
            try {
                loadVoices(request)
            } catch (throwable: Throwable) {
                if (request.cancelRequested) return -100
                Log.e("Vocalizer", "Legacy registered voice restore failed", throwable)
                sink.fail(-2)
                return -2
            }
        }
        if (request.cancelRequested) return -100

        val owner = engine
        val legacyVoice = voices[voice.id]
        if (owner == null || legacyVoice == null) {
            // A missing engine with a known voice gives -1; a missing voice gives -2.
            val code = if (legacyVoice != null) -1 else -2
            sink.fail(code)
            return code
        }

        // Single-element arrays let SpeakTask hand its error and flag back from the engine thread.
        val setupError = arrayOfNulls<Throwable>(1)
        val startedUnowned = arrayOf(false)
        // If setup could not be delivered within 15 s, the request is marked cancelled so later
        // engine callbacks are ignored, the sink fails with -1, and the engine is messaged.
        if (!runOnEngineThread(SpeakTask(request, sink, this, voice, timing, owner, legacyVoice, text, startedUnowned, setupError), 15_000L, request)) {
            if (request.cancelRequested) return -100
            synchronized(request) { request.cancelRequested = true }
            sink.fail(-1)
            engineHandler?.post(EngineMessage(owner, 3, this))
            request.cancel()
            return -1
        }
        setupError[0]?.let { Log.e("Vocalizer", "legacy speak setup failed", it) }
        // A result code already set during setup ends the call right there, unless the task set
        // startedUnowned.
        if (request.resultCode != Int.MIN_VALUE && !startedUnowned[0]) {
            val code = request.resultCode
            if (code != 0 && !sink.isFinished) sink.fail(code)
            return code
        }

        // The prepare path ends here, after setup and without waiting.
        if (text == null) return 0
        val completed = try {
            // Waits up to 120 s. A timeout or an interrupt becomes Int.MIN_VALUE, which
            // failRequest turns into -1; for example, an engine that never signals gives -1 after
            // two minutes.
            if (request.latch.await(120_000L, TimeUnit.MILLISECONDS)) request.resultCode else Int.MIN_VALUE
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
            Int.MIN_VALUE
        }
        val codeSnapshot =
            if (completed != Int.MIN_VALUE) completed else { failRequest(request, -1); -1 }
        // A cancelled request fails its sink with -1 but reports -100 to the caller.
        if (request.cancelRequested || codeSnapshot == -100) {
            if (!sink.isFinished) sink.fail(-1)
            return -100
        }
        if (codeSnapshot != 0) {
            if (!sink.isFinished) sink.fail(codeSnapshot)
            return codeSnapshot
        }
        if (!sink.isFinished) {
            sink.finish()
            if (!sink.hasAudio()) {
                // A completed synthesis without PCM is never reported as success.
                Log.w("Vocalizer", "legacy: engine completed but produced 0 PCM bytes")
                sink.fail(-3)
            }
        }
        // hasAudio is checked again after finish, so an audio-less run returns -3 even if the sink
        // was already finished.
        return if (sink.hasAudio()) 0 else -3
    }

    /** Fails a still-open request once: reports [code] to its sink, stops the engine if
     * the request is the active one, and completes it. */
    fun failRequest(request: SpeakRequest, code: Int) {
        synchronized(requestLock) {
            // Returns early if the request was cancelled or already carries a result code, so a
            // request is failed at most through this path once.
            if (request.cancelRequested || request.resultCode != Int.MIN_VALUE) return
            request.sink.fail(code)
            if (activeRequest === request) {
                engine?.let { owner -> engineHandler?.post(EngineMessage(owner, 3, this)) }
            }
            request.finish(code)
        }
    }

    fun initEngine(request: SpeakRequest?): Boolean {
        // Fast path without a lock; the same check is repeated under engineLock before the thread
        // is started.
        if (engine != null && ready) return true
        synchronized(engineLock) {
            if (engine != null && ready) return true
            startEngineThread()
        }
        // Extract (when its CRC differs) and load the bundled legacy library once per process.
        synchronized(LegacyLibrary) {
            if (!LegacyLibrary.loaded) {
                try {
                    // Loaded before the legacy library; a failure is only logged.
                    System.loadLibrary("fdsan_tame")
                    Log.i("Vocalizer", "fdsan tamed (legacy so compat)")
                } catch (e: Throwable) {
                    Log.w("Vocalizer", "fdsan_tame not available: $e")
                }
                // The asset is chosen by process bitness, not by device ABI.
                val asset = if (!Process.is64Bit()) {
                    "vocalizer_sos/armeabi-v7a_libVocalizerLegacy.so"
                } else {
                    "vocalizer_sos/arm64-v8a_libVocalizerLegacy.so"
                }
                try {
                    val target = File(vocalizerApp.codeCacheDir, "libVocalizerLegacy.so")
                    val buffer = ByteArray(65536)
                    // Compares the CRC32 of the asset with that of the extracted file. A missing
                    // file gives -1, which never equals a CRC32 value, so it forces extraction.
                    val expected = vocalizerApp.assets.open(asset).use { input ->
                        CheckedInputStream(input, CRC32()).use { checked ->
                            while (checked.read(buffer) >= 0) { }
                            checked.checksum.value
                        }
                    }
                    val current = if (!target.exists()) -1L else FileInputStream(target).use { input ->
                        CheckedInputStream(input, CRC32()).use { checked ->
                            while (checked.read(buffer) >= 0) { }
                            checked.checksum.value
                        }
                    }
                    if (current != expected) {
                        // Written to a temp file in the same directory and then moved over the
                        // target, so the target is never left half written.
                        val temp = File.createTempFile("legacy-", ".so", vocalizerApp.codeCacheDir)
                        try {
                            vocalizerApp.assets.open(asset).use { input ->
                                FileOutputStream(temp).use { output ->
                                    if (!temp.setReadOnly()) {
                                        throw IOException("Cannot seal legacy library")
                                    }
                                    while (true) {
                                        val read = input.read(buffer)
                                        if (read < 0) break
                                        output.write(buffer, 0, read)
                                    }
                                    // Flushes to storage before the move makes the file visible.
                                    output.fd.sync()
                                }
                            }
                            Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
                        } catch (e: Throwable) {
                            Files.deleteIfExists(temp.toPath())
                            throw e
                        }
                        Files.deleteIfExists(temp.toPath())
                        Log.i("Vocalizer", "Legacy so re-extracted (crc $current -> $expected)")
                    }
                    // A failure here is only logged and loaded stays false, so the next initEngine
                    // retries both the extraction and the load.
                    System.load(target.absolutePath)
                    LegacyLibrary.loaded = true
                    Log.i("Vocalizer", "Legacy so loaded from " + target.absolutePath)
                } catch (e: Throwable) {
                    Log.e("Vocalizer", "Legacy so load failed", e)
                }
            }
        }
        val errors = arrayOfNulls<Throwable>(1)
        // VoiceTask runs on the engine thread and reports any construction error through errors.
        val posted = runOnEngineThread(VoiceTask(request, this, errors, 0), 15_000L, request)
        if (request?.cancelRequested == true) return false
        if (!posted || errors[0] != null) {
            initFailed = true
            val error = errors[0]
            if (error != null) {
                Log.e("Vocalizer", "Legacy engine construct/init failed", error)
            } else {
                Log.e("Vocalizer", "Legacy engine construct/init timeout")
            }
            return false
        }
        // Waits up to 15 s on engineLock for setEngineReady or for a notify from stop(); each
        // wakeup re-checks the state.
        val deadline = SystemClock.uptimeMillis() + 15_000L
        synchronized(engineLock) {
            while (!ready && !initFailed && request?.cancelRequested != true) {
                val remaining = deadline - SystemClock.uptimeMillis()
                if (remaining <= 0L) break
                try {
                    (engineLock as Object).wait(remaining)
                } catch (_: InterruptedException) {
                    Thread.currentThread().interrupt()
                    return false
                }
            }
        }
        if (request?.cancelRequested == true) return false
        if (ready) return true
        // If neither ready nor failed once time runs out, a 3 s DeferredTask probe is run; only
        // when it sets attempt[0] is the engine marked ready.
        if (!initFailed) {
            val child = engine
            val acknowledged = child != null && run {
                val attempt = arrayOf(false)
                runOnEngineThread(DeferredTask(attempt, 2, child), 3_000L, null) && attempt[0]
            }
            if (acknowledged) {
                setEngineReady(true)
                return true
            }
        }
        Log.e("Vocalizer", "Legacy engine init timeout")
        return false
    }

    /**
     * In pack mode, this tears down the current engine, retargets packDir and loads voices fresh;
     * in router mode it delegates to the directory's child.
     */
    fun listVoices(directory: File): List<VoiceEntry> {
        synchronized(packLock) {
            if (baseDir != null) {
                release()
                packDir = directory
                return loadVoices(null)
            }
            return engineFor(directory).listVoices(directory)
        }
    }

    fun toVoiceEntry(legacyVoice: VocalizerVoice?): VoiceEntry? {
        if (legacyVoice == null) return null
        val name = legacyVoice.voiceName
        val tlw = legacyVoice.languageTLW
        // Voices without a name, or with a TLW that splitLocaleTag cannot split, are skipped by
        // returning null.
        if (name.isNullOrEmpty()) return null
        val lang = LanguageTags.splitLocaleTag(tlw) ?: run {
            Log.w("Vocalizer", "Legacy voice $name: unrecognized TLW $tlw, skipped")
            return null
        }
        val variant = legacyVoice.voiceType ?: ""
        // Rates below 8000 are taken as kHz and scaled to Hz.
        val header = legacyVoice.sampleRate
        // Example: a header of 22 becomes 22000 and 22050 stays as it is; zero or negative values
        // pass through unchanged.
        val sampleRate = if (header in 1..7999) header * 1000 else header
        val owner = packDir ?: vocalizerApp.filesDir
        // The id is built from the first two parts of the language tag plus the voice name.
        val entry = VoiceEntry(
            "${lang[0]}-${lang[1]}-$name", lang[0], lang[1], name,
            "legacy", owner.absolutePath, variant, sampleRate, 200, null
        )
        // Metadata from a matching HDR replaces the basic entry; on IOException the basic entry is
        // returned.
        return try {
            HdrPackageParser.findMatchingHdr(owner, entry, null)
                .toVoiceEntry("legacy", owner.absolutePath, entry, null, null)
        } catch (e: IOException) {
            entry
        }
    }

    @Throws(IOException::class)
    fun resolveVoiceFile(voice: VoiceEntry): File {
        val packPath = voice.tag
        // The tag "engine" means the pack is located by the voice variant; any other tag is taken
        // as the pack path.
        val pack = if (packPath == "engine") voice.id else packPath
        resolvedFiles[pack]?.let { file ->
            if (!VoicePackUtils.isBrokerDir(file)) throw IOException("Legacy voice resources missing")
            return file
        }
        var file = if (packPath == "engine") null else File(packPath)
        if (packPath == "engine") {
            // Normalised by removing hyphens and lowercasing, so "Ava-Compact" becomes
            // "avacompact"; each <voice> value in a pack's headers is normalised the same way
            // before comparing.
            val id = voice.variant.replace("-", "").lowercase(Locale.ROOT)
            for (dir in VoicePackUtils.collectCandidates(vocalizerApp.storageDirs())) {
                if (!VoicePackUtils.isBrokerDir(dir)) continue
                val matcher = Pattern.compile("<voice>([^<]+)</voice>")
                    .matcher(LegacyPackProvider(dir).headers)
                while (matcher.find()) {
                    if (id == matcher.group(1)!!.trim().replace("-", "").lowercase(Locale.ROOT)) { file = dir; break }
                }
                if (file != null) break
            }
        }
        if (file == null || !VoicePackUtils.isBrokerDir(file)) throw IOException("Legacy voice resources missing")
        // The canonical path is cached; engineFor keys on this file's absolute path, so different
        // spellings of one pack share a child.
        val canonical = file.canonicalFile
        resolvedFiles[pack] = canonical
        return canonical
    }

    fun loadVoices(request: SpeakRequest?): List<VoiceEntry> {
        val built = ArrayList<VoiceEntry>()
        val legacyByPath = HashMap<String, VocalizerVoice>()
        // Unlike runRequest, this throws on failure; runRequest catches the exception and maps it
        // to -2.
        if (!initEngine(request)) {
            if (!initFailed) Log.w("Vocalizer", "Legacy engine not initialized; no legacy voices")
            throw IllegalStateException("Legacy engine initialization failed")
        }
        val error = arrayOfNulls<Throwable>(1)
        if (!runOnEngineThread(VoiceSyncTask(this, legacyByPath, built, error, 0), 15_000L, request) || error[0] != null)
            throw IllegalStateException("Legacy voice enumeration failed", error[0])
        voices = Collections.unmodifiableMap(legacyByPath)
        cachedKey = null
        // New voices imply a fresh engine state, so all parameters are sent again on next use.
        appliedRate = Int.MIN_VALUE
        appliedPitch = Int.MIN_VALUE
        appliedVolume = Int.MIN_VALUE
        return built
    }

    fun startEngineThread() {
        // Does nothing if a thread already exists; initEngine calls it under engineLock.
        if (engineThread != null && engineHandler != null) return
        val thread = HandlerThread("Vocalizer-LegacyEngine").also { it.start() }
        // getLooper blocks until the thread has started and returns null only if the thread has
        // already ended.
        val looper = thread.looper ?: throw IllegalStateException("legacy engine looper unavailable")
        engineThread = thread
        engineHandler = Handler(looper)
    }

    /** Runs [task] on the engine thread and waits up to [timeoutMs]; a cancelled
     * [request] ends the wait early. Returns whether the task ran in time. */
    fun runOnEngineThread(task: () -> Any?, timeoutMs: Long, request: SpeakRequest?): Boolean {
        val handler = engineHandler ?: return false
        // Already on the engine thread, the task runs inline, since waiting on its own queue would
        // block until the timeout.
        if (Looper.myLooper() == handler.looper) {
            if (request?.cancelRequested == true) return false
            task()
            return true
        }
        if (request != null) {
            val delivered = arrayOf(false)
            // Posting under requestLock means stop() cannot cancel between the cancel check and
            // the post.
            synchronized(requestLock) {
                if (request.cancelRequested) return false
                if (!handler.post(WorkerTask(request, task, delivered, 1))) return false
            }
            val deadline = SystemClock.uptimeMillis() + timeoutMs
            synchronized(request) {
                // Loops until delivered is set, the request is cancelled or the deadline passes;
                // every wakeup re-checks all three.
                while (!delivered[0] && !request.cancelRequested) {
                    val remaining = deadline - SystemClock.uptimeMillis()
                    if (remaining <= 0L) return false
                    try {
                        (request as Object).wait(remaining)
                    } catch (_: InterruptedException) {
                        Thread.currentThread().interrupt()
                        return false
                    }
                }
                return delivered[0] && !request.cancelRequested
            }
        }
        val latch = CountDownLatch(1)
        // Without a request, the wait is on a latch handed to the posted EngineMessage.
        if (!handler.post(EngineMessage(task, 4, latch))) return false
        return try {
            latch.await(timeoutMs, TimeUnit.MILLISECONDS)
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
            false
        }
    }

    /** Returns the child engine for a pack directory, evicting the least recently used
     * one when the cache is full. */
    fun engineFor(dir: File): LegacyEngine {
        val key = dir.absolutePath
        engineCache[key]?.let { return it }
        // Example: with A and then B cached and A used again, a request for C evicts and releases
        // B, the least recently used.
        if (engineCache.size >= CACHE_CAP) {
            val eldest = engineCache.values.iterator()
            val old = eldest.next()
            eldest.remove()
            old.release()
        }
        return LegacyEngine(vocalizerApp, dir).also { engineCache[key] = it }
    }

    /**
     * Setting false also sets initFailed, and every waiter in initEngine is woken to re-check.
     */
    fun setEngineReady(value: Boolean) = synchronized(engineLock) {
        ready = value
        initFailed = !value
        (engineLock as Object).notifyAll()
    }

    fun releaseRequest(request: SpeakRequest) = synchronized(requestLock) {
        // Cleared only if still current, so a newer request registered in the meantime is not
        // dropped.
        if (activeRequest === request) {
            activeRequest = null
            pendingHolder.request?.takeIf { it === request }?.let { pendingHolder.request = null }
        }
    }

}
