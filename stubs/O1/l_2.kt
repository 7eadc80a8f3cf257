// Adapter: Kotlin stdlib string helpers (kotlin.text.StringsKt) under their minified names.
package O1

object l_2 {
    /** CharSequence.contains(Char). */
    @JvmStatic
    fun o0(text: CharSequence, c: Char): Boolean = text.contains(c)

    /** String.substringBefore(Char). */
    @JvmStatic
    fun L0(text: String, c: Char): String = text.substringBefore(c)
}
