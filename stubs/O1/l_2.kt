// Adapter: Kotlin stdlib string helpers (kotlin.text.StringsKt) under their minified names: contains,
// substringBefore, split, removeSuffix, isBlank.
package O1

object l_2 {
    /** CharSequence.contains(Char). */
    @JvmStatic
    fun o0(text: CharSequence, c: Char): Boolean = text.contains(c)

    /** String.substringBefore(Char). */
    @JvmStatic
    fun L0(text: String, c: Char): String = text.substringBefore(c)

    /** CharSequence.split(vararg delimiters). */
    @JvmStatic
    fun G0(text: CharSequence, delimiters: CharArray): List<String> = text.split(*delimiters)

    /** String.removeSuffix. */
    @JvmStatic
    fun F0(text: String, suffix: CharSequence): String = text.removeSuffix(suffix)

    /** CharSequence?.isNullOrBlank (isBlank). */
    @JvmStatic
    fun z0(text: CharSequence?): Boolean = text.isNullOrBlank()
}
