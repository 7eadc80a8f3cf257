/*
 * Exposes the VoiceEntry lang3 property reference as a reusable accessor.
 */
package app.voice2

import tts.vocalizer.voice.VoiceEntry

object Lang3Property {
    val lang3 get() = VoiceEntry::lang3;
}
