package engines

import android.util.Log
import app.pcm.CancellablePcmSink
import app.pcm.DiagnosticLog
import app.pcm.EngineRequest
import app.pcm.ResamplingPcmSink
import app.voice2.TtsSettings
import app.voice2.VoicePackUtils
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import scrolling.HdrPackageParser
import tts.vocalizer.VocalizerApp
import tts.vocalizer.engine.EngineBridge
import tts.vocalizer.engine.PcmSink
import tts.vocalizer.engine.VautoNative
import tts.vocalizer.engine.VautoPcmCallback
import tts.vocalizer.voice.VoiceEntry

/**
 * Engine bridge "vauto" (BET1) over [VautoNative]: a pack's vauto pipeline header is opened once
 * and kept. The engine takes a peak amplitude (the volume's share of full scale) and a pitch in
 * Hz (200 Hz at pitch 100); a rate above normal goes through the project's speed changer. Codes:
 * -1 bridge missing or pack refused, the engine's own code, -3 no audio, [EngineBridge.RESULT_STOPPED]
 * when stopped. [lastError] tells why the last request failed.
 */
class VautoEngine(private val app: VocalizerApp) : EngineBridge, EngineRequest {
    @Volatile var lastError: String = ""
    private val lock = Any()
    private val handles = HashMap<String, Long>()
    @Volatile private var active: Pair<Long, AtomicBoolean>? = null
    @Volatile private var activeSink: PcmSink? = null
    override val cancelFlag: AtomicBoolean? get() = active?.second
    @Volatile private var rate = TtsSettings.DEFAULT.rate
    @Volatile private var pitch = TtsSettings.DEFAULT.pitch
    @Volatile private var volume = TtsSettings.DEFAULT.volume

    override fun name() = "vauto"

    override fun scan(): List<VoiceEntry> =
        VoicePackUtils.collectCandidates(app.storageDirs()).flatMap(::listVoices)

    /** The voices of the pack [dir]'s complete vauto pipeline headers. */
    fun listVoices(dir: File): List<VoiceEntry> =
        HdrPackageParser.parseHdrFiles(dir, null).filter { it.isPackageComplete() }
            .mapNotNull { it.toVoiceEntry("vauto", dir.path, null, null, null) }

    override fun prepare(voice: VoiceEntry) {
        synthesize(null, voice, CancellablePcmSink())
    }

    override fun synthesize(text: String?, voice: VoiceEntry, sink: PcmSink): Int {
        DiagnosticLog.logRedacted("driver.vauto_request", text, "voice=${voice.id}")
        val rc = synchronized(lock) { speak(text, voice, sink) }
        if (rc != 0 && rc != EngineBridge.RESULT_STOPPED && lastError.isEmpty()) lastError = "rc=$rc"
        DiagnosticLog.logEvent("driver.vauto_result", "voice=${voice.id} rc=$rc bytes=${sink.hasAudio()}")
        return rc
    }

    private fun speak(text: String?, voice: VoiceEntry, sink: PcmSink): Int {
        lastError = ""
        val native = VautoNative.INSTANCE
        val handle = try {
            native.ensureLoaded()
            handles[voice.tag] ?: open(voice).also { if (it != 0L) handles[voice.tag] = it }
        } catch (e: Exception) {
            Log.w("Vocalizer", "vauto pack unavailable: ${voice.id}", e)
            lastError = e.message.orEmpty()
            0L
        }
        if (handle == 0L) {
            sink.fail(-1)
            return -1
        }
        val selected = native.select(handle, voice.lang3, voice.variant, "", HdrPackageParser.parseModelTier(voice.tier).code)
        if (selected != 0) {
            sink.fail(selected)
            return selected
        }
        if (text == null) return 0
        native.params(handle, 32767 * volume.coerceIn(0, 100) / 100, 200 * pitch.coerceIn(10, 200) / 100)
        val speed = rate / 100f
        val target = if (speed > 1.00001f) ResamplingPcmSink(sink, speed) else sink
        val cancelled = AtomicBoolean()
        active = Pair(handle, cancelled)
        activeSink = sink
        val spoken = try {
            native.speak(handle, text.toByteArray(Charsets.UTF_8), VautoPcmCallback(target, cancelled::get))
        } finally {
            active = null
            activeSink = null
        }
        if (target !== sink) target.finish()
        val refused = target.failureCode()
        return when {
            cancelled.get() -> EngineBridge.RESULT_STOPPED
            refused != 0 -> refused.also { if (!sink.isFinished()) sink.fail(it) }
            // A sink cancelled under the engine is a stop too.
            sink.isFinished() -> EngineBridge.RESULT_STOPPED
            spoken != 0 -> spoken.also { sink.fail(it) }
            else -> {
                sink.finish()
                if (sink.hasAudio()) 0 else (-3).also { sink.fail(it) }
            }
        }
    }

    /** Opens the native engine on the voice's pipeline header; 0 when it refuses the pack. */
    private fun open(voice: VoiceEntry): Long {
        val header = HdrPackageParser.findMatchingHdr(File(voice.tag), voice, null).file
        val worker = File(app.applicationInfo.nativeLibraryDir, "libvauto_worker.so").path
        return VautoNative.INSTANCE.create(worker, voice.tag, header.path).also {
            if (it == 0L) lastError = "无法打开 ${header.name}"
        }
    }

    override fun stop() {
        val request = active ?: return
        request.second.set(true)
        activeSink?.cancel()
        VautoNative.INSTANCE.stop(request.first)
    }

    override fun release() {
        stop()
        synchronized(lock) {
            handles.values.forEach { VautoNative.INSTANCE.close(it) }
            handles.clear()
        }
    }

    override fun setParams(speechRate: Int, pitch: Int, volume: Int) {
        this.rate = speechRate
        this.pitch = pitch
        this.volume = volume
    }
}
