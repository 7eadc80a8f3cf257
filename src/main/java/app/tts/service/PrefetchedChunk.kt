/*
 * Prefetched engine text, tagged with the generation and voice it was made for.
 */
package app.tts.service

import app.langid.AnnotatedText

data class PrefetchedChunk(
    val generation: Long,
    val voiceId: String,
    val sourceText: String,
    val engineChunk: AnnotatedText,
)
