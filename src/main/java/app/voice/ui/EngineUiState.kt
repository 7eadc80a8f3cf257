/*
 * Holds one immutable snapshot of the voices, a refreshing flag and a status message.
 */
package app.voice.ui

import tts.vocalizer.voice.VoiceEntry

data class EngineUiState(
    val voices: List<VoiceEntry>,
    val refreshing: Boolean,
    val message: String,
)
