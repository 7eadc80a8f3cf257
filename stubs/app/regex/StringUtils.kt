// Adapter: Kotlin stdlib number parsing (toIntOrNull(radix), toLongOrNull, the toDoubleOrNull
// screening) under the names app.parse.ParseState uses, take(n) as app.tts.service.PrefetchTask calls it and trim() as
// app.voice.ui.ImportVoiceTask does.
package app.regex

object StringUtils {
    fun parseIntOrNull(radix: Int, value: String): Int? = value.toIntOrNull(radix)

    fun parseNumber(value: String): Long? = value.toLongOrNull()

    /** String.take(length). */
    @JvmStatic
    fun truncate(length: Int, value: String): String = value.take(length)

    /** CharSequence.trim(), as ImportVoiceTask trims a package's hashes. */
    @JvmStatic
    fun trim(value: String): CharSequence = value.trim()
}

object NumberValidator {
    fun isValidDecimal(value: String): Boolean = value.toDoubleOrNull() != null
}
