/*
 * Groups the state kept for one engine path: a VocalizerEngine built for that path and tied to its
 * own EngineAudioListener, plus mutable voice, status and load fields.
 */
package app.pcm

import es.cylatro.vocalizertts.voices.VocalizerEngine
import app.voice2.VoiceCatalogIdentity

class VocalizerSession(owner: CfEngine, val path: String) {
    /**
     * Adds a trailing slash only when path lacks one.
     */
    val basePath: String = path.takeIf { it.endsWith("/") } ?: "$path/"
    val listener = EngineAudioListener()
    val engine: VocalizerEngine = VocalizerEngine(path, listener)
    var initialized = false
    val pending = HashMap<Any, Any?>()
    var voice: VoiceCatalogIdentity? = null
    var voiceName: String? = null
    var lastSampleRate = Int.MIN_VALUE
    var lastChannels = Int.MIN_VALUE
    var lastStatus = Int.MIN_VALUE
    var loaded: Boolean = false
}
