package app.tts.service

import app.langid.AnnotatedText
import app.voice2.VoiceSettings
import lookup.DictionaryResult
import tts.vocalizer.TtsService

/**
 * This binds the request settings, so callers pass only the chunk, an Int and a String to
 * normalizeProtected.
 */
class SourceChunkFunction(
    val service: TtsService,
    val options: VoiceSettings,
    val resolver: DictionaryResult,
    val format: SynthesisState,
) : (AnnotatedText, Int, String) -> Any? {
    override fun invoke(first: AnnotatedText, second: Int, third: String): Any? {
        return service.normalizeProtected(first, second, third, options, resolver, format)
    }
}
