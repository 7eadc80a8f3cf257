// Adapter: Kotlin stdlib number parsing (toIntOrNull(radix), toLongOrNull, the toDoubleOrNull
// screening) under the names app.parse.ParseState uses.
package app.regex

object StringUtils {
    fun parseIntOrNull(radix: Int, value: String): Int? = value.toIntOrNull(radix)

    fun parseNumber(value: String): Long? = value.toLongOrNull()
}

object NumberValidator {
    fun isValidDecimal(value: String): Boolean = value.toDoubleOrNull() != null
}
