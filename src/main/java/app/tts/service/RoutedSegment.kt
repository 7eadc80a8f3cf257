package app.tts.service

import app.langid.AnnotatedText
import tts.vocalizer.voice.VoiceEntry

/**
 * Text routed to a voice. If not given, start is 0, detected is false and scriptHint is null.
 */
data class RoutedSegment(
    val text: AnnotatedText,
    val voice: VoiceEntry,
    val fallback: Boolean,
    val start: Int = 0,
    val detected: Boolean = false,
    val scriptHint: String? = null,
)
