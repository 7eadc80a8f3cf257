// Adapter: kotlin.text.Regex under a minified name (f: replace).
package O1

class j_2(pattern: String) {
    val regex = Regex(pattern)

    fun f(input: CharSequence, replacement: String): String = regex.replace(input, replacement)
}
