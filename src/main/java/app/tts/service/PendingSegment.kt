package app.tts.service

import app.langid.AnnotatedText
import app.pcm.CachingPcmSink
import app.pcm.WatchdogState
import tts.vocalizer.voice.VoiceEntry
import java.util.concurrent.Future

/**
 * Holds one segment's text and voice, which are always set. The analysis, future and watchdog
 * state may be null.
 */
class PendingSegment(
    val sourceText: String,
    val source: AnnotatedText?,
    val analysis: CachingPcmSink?,
    val pending: Future<*>?,
    val segment: WatchdogState?,
    val voice: VoiceEntry,
)
