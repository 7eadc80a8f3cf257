/*
 * Per-pack state that VexEngine mutates under the pack's own monitor; dirPath always ends in a
 * slash.
 */
package app.pcm

class VoicePack(path: String) {
    val dirPath: String = if (path.endsWith("/")) path else "$path/"
    var initialized: Boolean = false
    var loadedVoiceId: String? = null
    var nativeHandle: Long = 0L
}
