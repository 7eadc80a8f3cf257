/*
 * Exposes the VoiceEntry country3 property reference as a reusable accessor.
 */
package app.voice2

import tts.vocalizer.voice.VoiceEntry

object Cty3Property {
    val cty3 get() = VoiceEntry::country3;
}
