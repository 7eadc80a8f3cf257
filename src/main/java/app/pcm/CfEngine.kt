package app.pcm

import android.util.Log
import app.voice2.TtsSettings
import app.voice2.VoicePackUtils
import java.io.File
import scrolling.HdrPackageParser
import tts.vocalizer.VocalizerApp
import tts.vocalizer.engine.EngineBridge
import tts.vocalizer.engine.PcmSink
import tts.vocalizer.voice.VoiceEntry

/**
 * Engine bridge "cf": one [VocalizerSession], a native engine on one pack directory, per pack.
 * Synthesis runs on the caller's thread, and the engine's PCM goes through the session's
 * [EngineAudioListener] into the request's sink. Codes: -1 engine missing or not loaded, -2 voice
 * unknown, -3 no audio, [EngineBridge.RESULT_STOPPED] when stopped, or the sink's refusal.
 */
class CfEngine(private val app: VocalizerApp) : EngineBridge {
    private val lock = Any()
    private val sessions = HashMap<String, VocalizerSession>()
    @Volatile private var active: SynthesisRequest2? = null
    @Volatile private var rate = TtsSettings.DEFAULT.rate
    @Volatile private var pitch = TtsSettings.DEFAULT.pitch
    @Volatile private var volume = TtsSettings.DEFAULT.volume

    override fun name() = "cf"

    override fun supportsDirectStreaming() = true

    override fun scan(): List<VoiceEntry> = synchronized(lock) {
        VoicePackUtils.collectCandidates(app.storageDirs()).filter(VoicePackUtils::isCfPack).flatMap(::listVoices)
    }

    /** The voices of the pack [dir] that its engine loaded. */
    fun listVoices(dir: File): List<VoiceEntry> = synchronized(lock) {
        val session = session(dir.path)
        val names = session.engine.voices.orEmpty().map { it.name.lowercase() }
        HdrPackageParser.parseHdrFiles(dir, session.voice)
            .mapNotNull { it.toVoiceEntry("cf", dir.path, null, session.voice, null) }
            .filter { it.variant.lowercase() in names }
    }

    /** The pack's session, its engine loaded once; throws when the native engine is missing. */
    private fun session(path: String): VocalizerSession {
        val session = sessions.getOrPut(path) { VocalizerSession(this, path) }
        if (!session.initialized) {
            session.initialized = true
            session.engine.loadVoices()
            session.loaded = session.engine.isReady()
        }
        return session
    }

    override fun prepare(voice: VoiceEntry) {
        synthesize(null, voice, CancellablePcmSink())
    }

    override fun synthesize(text: String?, voice: VoiceEntry, sink: PcmSink): Int {
        DiagnosticLog.logRedacted("driver.cf_request", text, "voice=${voice.id}")
        val rc = synchronized(lock) {
            val session = runCatching { session(voice.tag) }
                .onFailure { Log.w("Vocalizer", "cf engine unavailable: ${voice.id}", it) }.getOrNull()
            if (session == null || !session.loaded) {
                sink.fail(-1)
                return@synchronized -1
            }
            val engine = session.engine
            if (!voice.variant.equals(session.voiceName, ignoreCase = true)) {
                session.voiceName = null
                val target = engine.voices?.firstOrNull { it.name.equals(voice.variant, ignoreCase = true) }
                if (target == null || !engine.selectVoice(target)) {
                    sink.fail(-2)
                    return@synchronized -2
                }
                session.voiceName = voice.variant
            }
            // A null text (prepare) only selects the voice.
            if (text == null) return@synchronized 0
            engine.setSpeechRate(rate)
            engine.setSpeechPitch(pitch)
            engine.setSpeechVolume(volume)
            val request = SynthesisRequest2(sink, voice)
            request.job = session
            session.listener.session = request
            active = request
            try {
                engine.speak(text)
            } finally {
                request.finished = true
                session.listener.session = null
                active = null
            }
            session.lastStatus = when {
                request.errorCode != 0 -> request.errorCode
                sink.isFinished() -> EngineBridge.RESULT_STOPPED
                !sink.hasAudio() -> (-3).also { sink.fail(it) }
                else -> 0.also { sink.finish() }
            }
            session.lastStatus
        }
        DiagnosticLog.logEvent("driver.cf_result", "voice=${voice.id} rc=$rc bytes=${sink.hasAudio()}")
        return rc
    }

    /** Cancels the running request's sink first, so the engine's next PCM is refused. */
    override fun stop() {
        val request = active ?: return
        request.sink.cancel()
        request.job?.engine?.stopSpeaking()
    }

    override fun release() {
        stop()
        synchronized(lock) {
            for (session in sessions.values) {
                session.engine.release()
                session.engine.destroyNativeEngine()
            }
            sessions.clear()
        }
    }

    override fun setParams(speechRate: Int, pitch: Int, volume: Int) {
        this.rate = speechRate
        this.pitch = pitch
        this.volume = volume
    }
}
