/*
 * Serves voices from VEX pack directories. scan lists them from headers parsed by
 * HdrPackageParser, and synthesize runs each request under packLock, so requests, scans and
 * release never overlap. A request finds or creates the VoicePack for the voice's directory. It
 * then either takes the compat route to a LegacyEngine worker, or lazily creates one native handle
 * per pack through NativeProxyRegistry, loads the language when the voice changes, applies the
 * clamped rate, pitch and volume and synthesizes into the sink. Pack state and the compat session
 * are touched only under packLock. requestLock is held only briefly to publish activeRequest, so
 * stop can cancel a running request's sink from another thread while that request still holds
 * packLock.
 */
package app.pcm

import android.os.Process
import android.speech.tts.TextToSpeech
import android.util.Log
import app.voice2.TtsSettings
import app.voice2.VoicePackUtils
import scrolling.HdrPackageParser
import tts.vocalizer.VocalizerApp
import tts.vocalizer.engine.EngineBridge
import tts.vocalizer.engine.PcmSink
import tts.vocalizer.voice.VoiceEntry
import java.io.File
import java.io.IOException

/**
 * Engine bridge for VEX voice packs: drives the native SynthesisProxy, or the legacy
 * compatibility worker when the wrapper is absent in a 64-bit process.
 */
class VexEngine(private val app: VocalizerApp) : EngineBridge {
    private val packLock = Any()
    private val requestLock = Any()
    private val packs = HashMap<String, VoicePack>()

    /**
     * Holds at most one compat worker, keyed by canonical pack path, and is replaced when a
     * different path is requested.
     */
    private var compatSession: CompatState? = null
    @Volatile private var activeRequest: SynthesisRequest2? = null

    /**
     * Written by setParams from any thread and read when a native request starts, so a change
     * applies to the next request, not one already running.
     */
    @Volatile private var rate = TtsSettings.DEFAULT.rate
    @Volatile private var pitch = TtsSettings.DEFAULT.pitch
    @Volatile private var volume = TtsSettings.DEFAULT.volume

    override fun name() = "vex"

    /**
     * Candidate directories are filtered by ModeFileFilter(2), and each one passes through
     * listVoices, which re-enters packLock on the same thread; an IOException escaping this chain
     * becomes IllegalStateException.
     */
    override fun scan(): List<VoiceEntry> = synchronized(packLock) {
        try {
            VoicePackUtils.collectCandidates(app.storageDirs())
                .filter(ModeFileFilter(2)::accept)
                .flatMap(::listVoices)
        } catch (e: IOException) {
            throw IllegalStateException("VEX pack discovery failed", e)
        }
    }

    /** 以空文本合成：只初始化语音包并加载语音，不产生音频。 */
    override fun prepare(voice: VoiceEntry) {
        // The null text takes the branch in synthesize that finishes the sink right after the
        // voice is loaded.
        synthesize(null, voice, CancellablePcmSink())
    }

    override fun supportsDirectStreaming() = false

    override fun setParams(rate: Int, pitch: Int, volume: Int) {
        this.rate = rate
        this.pitch = pitch
        this.volume = volume
    }

    /**
     * utteranceId carries the text itself: its first 20 characters are traced, it is passed to the
     * proxy as the text, and null means prepare only.
     */
    override fun synthesize(utteranceId: String?, voice: VoiceEntry, sink: PcmSink): Int {
        VexSupport.tracer.writeTrace("request", "voice=${voice.id} text=${utteranceId?.take(20)}")
        DiagnosticLog.logRedacted("driver.vex_request", utteranceId, "voice=${voice.id}")
        // Everything up to the native call's result runs under packLock, so concurrent requests,
        // scans, stop and release wait for one another.
        val rc = synchronized(packLock) {
            val pack = findPack(voice) ?: run {
                DiagnosticLog.logEvent("driver.vex_pack_missing", "voice=${voice.id} tag=${voice.tag}")
                sink.fail(-2)
                return@synchronized -2
            }

            synchronized(pack) {
                // Without the VEX wrapper, a 64-bit process uses the compat worker only if the
                // legacy arm64 library asset can be opened; otherwise the request fails with
                // ERROR.
                if (!VexSupport.logger.isVexAvailable()) {
                    if (Process.is64Bit() && runCatching {
                            app.assets.open("vocalizer_sos/arm64-v8a_libVocalizerLegacy.so").close()
                        }.isSuccess) {
                        VexSupport.tracer.writeTrace("compat_route", "reason=64bit_process voice=${voice.id}")
                        return@synchronized synthesizeCompat(utteranceId, voice, sink)
                    }
                    VexSupport.tracer.writeTrace("gated", "reason=vex_wrapper_absent voice=${voice.id}")
                    DiagnosticLog.logEvent("driver.vex_gated", "reason=vex_wrapper_absent voice=${voice.id}")
                    sink.fail(TextToSpeech.ERROR)
                    return@synchronized TextToSpeech.ERROR
                }
                // initialized makes creation a one-shot per pack: if it fails, the handle stays 0
                // and later requests fail below without retrying until release drops the pack.
                if (pack.nativeHandle == 0L && !pack.initialized) {
                    pack.initialized = true
                    val libraryDir = app.applicationInfo.dataDir
                    VexSupport.tracer.writeTrace(
                        "init",
                        "voice=${voice.id} libraryDir=$libraryDir dataPath=${pack.dirPath}"
                    )
                    pack.nativeHandle = runCatching {
                        // A null dataDir throws inside runCatching and ends as handle 0, like any
                        // other failure.
                        NativeProxyRegistry.createHandle(libraryDir!!, pack.dirPath)
                    }.onFailure {
                        Log.w("Vocalizer", "vex SynthesisProxy init failed: ${voice.id}", it)
                    }.getOrDefault(0L)
                    if (pack.nativeHandle == 0L) {
                        DiagnosticLog.logEvent(
                            "driver.vex_init_failed",
                            "voice=${voice.id} libraryDir=$libraryDir dataPath=${pack.dirPath}"
                        )
                    }
                }
                if (pack.nativeHandle == 0L) {
                    sink.fail(TextToSpeech.ERROR)
                    return@synchronized TextToSpeech.ERROR
                }

                // The language is loaded only when the voice differs from the last one loaded into
                // this handle. A result of 0 or less counts as failure and clears loadedVoiceId so
                // the next request tries again; the registry reports a missing handle or exception
                // as -1.
                if (voice.id != pack.loadedVoiceId) {
                    val load = NativeProxyRegistry.loadLanguage(
                        pack.nativeHandle, voice.lang3, voice.country3, voice.variant)
                    if (load <= 0) {
                        DiagnosticLog.logEvent(
                            "driver.vex_load_failed",
                            "voice=${voice.id} rc=$load"
                        )
                        pack.loadedVoiceId = null
                        sink.fail(-2)
                        return@synchronized -2
                    }
                    pack.loadedVoiceId = voice.id
                }

                if (utteranceId == null) {
                    sink.finish()
                    return@synchronized TextToSpeech.SUCCESS
                }

                val handle = pack.nativeHandle
                // Values are clamped before reaching the native keys, e.g. rate 500 sends 400 and
                // pitch -10 sends 0.
                NativeProxyRegistry.setProperty(3, rate.coerceIn(0, 400), handle)
                NativeProxyRegistry.setProperty(4, pitch.coerceIn(0, 200), handle)
                NativeProxyRegistry.setProperty(2, volume.coerceIn(0, 100), handle)

                // activeRequest is published under requestLock so stop can cancel this sink;
                // finally clears it only if it still points to this request.
                val sequence = SynthesisRequest2(sink, voice)
                synchronized(requestLock) { activeRequest = sequence }
                try {
                    val rc = NativeProxyRegistry.synthesizeText(pack.nativeHandle, utteranceId, sink)
                    // On a non-success code, the sink is failed with that code unless it already
                    // reports finished, for example after the callback's error() failed it.
                    if (rc == TextToSpeech.SUCCESS) {
                        // The sink is finished only when audio was produced, so the zero-byte
                        // failure below can still fail it.
                        if (!sink.isFinished() && sink.hasAudio()) sink.finish()
                        // 返回成功却没有任何 PCM 数据时按合成失败处理。
                        if (!sink.hasAudio()) {
                            Log.w("Vocalizer", "vex: engine completed but produced 0 PCM bytes")
                            if (!sink.isFinished()) sink.fail(-3)
                            return@synchronized -3
                        }
                    } else if (!sink.isFinished()) sink.fail(rc)
                    rc
                } finally {
                    synchronized(requestLock) {
                        if (activeRequest === sequence) activeRequest = null
                    }
                }
            }
        }
        // Logged after all locks are released; bytes records only whether any audio reached the
        // sink.
        VexSupport.tracer.writeTrace("result", "voice=${voice.id} rc=$rc bytes=${sink.hasAudio()}")
        DiagnosticLog.logEvent("driver.vex_result", "voice=${voice.id} rc=$rc bytes=${sink.hasAudio()}")
        return rc
    }

    /** 先取消正在输出的请求，再停止兼容进程和各语音包的原生句柄。 */
    override fun stop() {
        synchronized(requestLock) {
            // Cancellation happens before packLock is requested, so it reaches a request still
            // running inside synthesize; the handle stops below wait until that request returns.
            activeRequest?.let { (it.sink as PcmSink).cancel() }
        }
        synchronized(packLock) {
            compatSession?.worker?.stop()
            synchronized(packs) {
                for (pack in packs.values) {
                    synchronized(pack) {
                        if (pack.nativeHandle != 0L) {
                            runCatching { NativeProxyRegistry.stopHandle(pack.nativeHandle) }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles are removed from the registry before destroy, and clearing packs makes the next
     * request build a fresh VoicePack and handle.
     */
    override fun release() {
        stop()
        synchronized(packLock) {
            compatSession?.worker?.release()
            compatSession = null
            synchronized(packs) {
                for (pack in packs.values) {
                    synchronized(pack) {
                        if (pack.nativeHandle != 0L) {
                            runCatching {
                                val holder = NativeProxyRegistry.handles.remove(pack.nativeHandle)
                                holder?.let { value ->
                                    runCatching { value.proxy.destroy() }.onFailure {
                                        Log.w("Vocalizer", "VEX SynthesisProxy.destroy failed", it)
                                    }
                                }
                            }
                            // The handle is zeroed even if removal or destroy failed.
                            pack.nativeHandle = 0L
                        }
                    }
                }
                packs.clear()
            }
        }
    }

    /**
     * Only entries whose isLegacyRelease is true are kept, and a repeated voice id keeps the first
     * entry; on IOException, the voices gathered so far are still returned.
     */
    fun listVoices(dir: File): List<VoiceEntry> {
        val voices = ArrayList<VoiceEntry>()
        synchronized(packLock) {
            try {
                for (entry in HdrPackageParser.parseHdrFiles(dir, null)) {
                    if (!entry.isLegacyRelease()) continue
                    val voice = entry.toVoiceEntry("vex", dir.absolutePath, null, null, null) ?: continue
                    if (voices.any { it.id == voice.id }) continue
                    voices.add(voice)
                }
            } catch (e: IOException) {
                Log.w("Vocalizer", "vex hdr parse failed for $dir", e)
            }
        }
        return voices
    }

    /**
     * The voice's tag is used as its pack directory, and a missing directory yields null, which
     * synthesize reports as -2. One VoicePack is cached per tag.
     */
    private fun findPack(voice: VoiceEntry): VoicePack? {
        if (!File(voice.tag).isDirectory) return null
        synchronized(packs) {
            return packs[voice.tag] ?: VoicePack(voice.tag).also { packs[voice.tag] = it }
        }
    }

    /**
     * Reuses the compat session when the canonical path matches. Otherwise the old worker is
     * released and a new LegacyEngine scans the directory; a failed scan releases it and leaves no
     * session. A path that cannot be canonicalised also ends with ERROR.
     */
    private fun synthesizeCompat(text: String?, voice: VoiceEntry, sink: PcmSink): Int {
        val tracer = VexSupport.tracer
        val packagePath = runCatching { File(voice.tag).canonicalPath }.getOrNull()
        val session = packagePath?.let { path ->
            val current = compatSession?.takeIf { session -> session.path == path }
            current ?: run {
                compatSession?.worker?.release()
                compatSession = null
                val worker = LegacyEngine(app, File(path))
                val voices = runCatching { worker.listVoices(File(packagePath)) }.onFailure {
                    tracer.writeTrace("compat_scan_failed", "voice=${voice.id} error=${it.javaClass.simpleName}")
                    worker.release()
                }.getOrNull()
                voices?.let { entries ->
                    CompatState(path, worker, entries.associateByTo(LinkedHashMap(), VoiceEntry::id)).also {
                        compatSession = it
                        tracer.writeTrace("compat_ready", "path=$path voices=${entries.size}")
                    }
                }
            }
        }
        if (session == null) {
            tracer.writeTrace("compat_failed", "reason=legacy_backend_init voice=${voice.id}")
            DiagnosticLog.logEvent("driver.vex_compat_failed", "reason=legacy_backend_init voice=${voice.id}")
            sink.fail(TextToSpeech.ERROR)
            return TextToSpeech.ERROR
        }

        // Falls back to the first enumerated voice with the same lang3, country3 and variant when
        // the id is not found.
        val requested = session.voices[voice.id] ?: session.voices.values.firstOrNull {
            it.lang3 == voice.lang3 && it.country3 == voice.country3 && it.variant == voice.variant
        }
        if (requested == null) {
            tracer.writeTrace("compat_failed", "reason=voice_not_enumerated voice=${voice.id}")
            DiagnosticLog.logEvent("driver.vex_compat_failed", "reason=voice_not_enumerated voice=${voice.id}")
            sink.fail(-2)
            return -2
        }

        // Rate, pitch and volume are passed as stored, without the clamping used on the native
        // path.
        session.worker.setParams(rate, pitch, volume)
        // An exception from the worker becomes ERROR, and the sink is failed unless it already
        // reports finished.
        val result = runCatching {
            session.worker.synthesize(text, requested, sink)
        }.onFailure {
            Log.w("Vocalizer", "VEX 64-bit compatibility synthesis failed: ${voice.id}", it)
            if (!sink.isFinished()) sink.fail(TextToSpeech.ERROR)
        }.getOrDefault(TextToSpeech.ERROR)
        tracer.writeTrace("compat_result", "voice=${voice.id} rc=$result bytes=${sink.hasAudio()}")
        DiagnosticLog.logEvent("driver.vex_compat_result", "voice=${voice.id} rc=$result bytes=${sink.hasAudio()}")
        return result
    }
}
