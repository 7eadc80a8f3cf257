// Adapter: Kotlin stdlib number parsing (toIntOrNull(radix), toLongOrNull, the toDoubleOrNull
// screening) under the names app.parse.ParseState uses, and take(n) as app.tts.service.PrefetchTask calls it.
package app.regex

object StringUtils {
    fun parseIntOrNull(radix: Int, value: String): Int? = value.toIntOrNull(radix)

    fun parseNumber(value: String): Long? = value.toLongOrNull()

    /** String.take(length). */
    @JvmStatic
    fun truncate(length: Int, value: String): String = value.take(length)
}

object NumberValidator {
    fun isValidDecimal(value: String): Boolean = value.toDoubleOrNull() != null
}
