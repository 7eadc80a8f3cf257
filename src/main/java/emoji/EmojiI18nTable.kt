package emoji

/**
 * Emoji names by locale, as app.voice.loadEmojiI18nTable reads them: the locale columns (entries),
 * a column per locale, a row per emoji sequence, the locales that have no spoken names and the
 * source notes. error is set, with everything empty, when the table could not be read.
 */
class EmojiI18nTable(
    val entries: List<Any?>,
    val columnIndex: Map<Any?, Any?>,
    val rowIndex: Map<Any?, Any?>,
    val rows: Array<out Array<out String?>?>,
    val localesWithoutSpeech: List<Any?>,
    val sources: Map<String, Any>,
    val error: String?,
)
