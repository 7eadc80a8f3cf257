package app.tts.service

import app.langid.AnnotatedText
import tts.vocalizer.engine.EngineBridge
import tts.vocalizer.voice.VoiceEntry
import app.voice2.TtsSettings

/**
 * Per-segment voice and engine bridge. The session settings and chunk may be null.
 */
class SegmentContext(
    val voice: VoiceEntry,
    val bridge: EngineBridge,
    val session: TtsSettings?,
    val chunk: AnnotatedText?,
)
