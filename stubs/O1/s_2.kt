// Adapter: kotlin.text.StringsKt (String.replace) under a minified name.
package O1

object s_2 {
    @JvmStatic fun i0(text: String, oldValue: String, newValue: String): String = text.replace(oldValue, newValue)
}
