package app.tts.service

import app.langid.AnnotatedText
import tts.vocalizer.engine.EngineBridge
import tts.vocalizer.voice.VoiceEntry
import app.voice2.TtsSettings

/**
 * The unit to synthesize ahead: its voice and engine bridge, the prosody and the unit's text.
 */
class SegmentContext(
    val voice: VoiceEntry,
    val bridge: EngineBridge,
    val params: TtsSettings,
    val text: AnnotatedText,
)
