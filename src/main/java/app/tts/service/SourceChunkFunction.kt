package app.tts.service

import app.audio.AudioBridge
import app.langid.AnnotatedText
import app.voice2.VoiceSettings
import tts.vocalizer.TtsService

/**
 * This binds the request settings, so callers pass only the chunk, an Int and a String to
 * materializeSourceChunk.
 */
class SourceChunkFunction(
    val service: TtsService,
    val options: VoiceSettings,
    val resolver: AudioBridge,
    val format: SpeechRequest,
) : (AnnotatedText, Int, String) -> Any? {
    override fun invoke(first: AnnotatedText, second: Int, third: String): Any? {
        return service.materializeSourceChunk(first, second, third, options, resolver, format)
    }
}
