package app.tts.service

import app.langid.AnnotatedText
import app.pcm.CachingPcmSink
import app.pcm.WatchdogState
import tts.vocalizer.voice.VoiceEntry
import java.util.concurrent.Future

/**
 * One unit synthesized ahead: the source text it was built from, the normalized text, the buffer
 * the engine writes into, the engine task, its watchdog state and the voice.
 */
class PendingSegment(
    val sourceText: String,
    val text: AnnotatedText,
    val buffer: CachingPcmSink,
    val future: Future<*>,
    val watchdog: WatchdogState,
    val voice: VoiceEntry,
)
