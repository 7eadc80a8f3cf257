package app.tts.service

import app.langid.AnnotatedText
import tts.vocalizer.voice.VoiceEntry

/**
 * Text routed to a voice. If not given, offset is 0, detected is false and symbolKey is null.
 */
data class RoutedSegment(
    val text: AnnotatedText,
    val voice: VoiceEntry,
    val fallback: Boolean,
    val offset: Int = 0,
    val detected: Boolean = false,
    val symbolKey: String? = null,
)
