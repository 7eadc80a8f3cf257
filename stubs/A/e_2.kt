// Adapter: helpers merged under a minified name: the outlined composite key hash update of Layout
// (Updater.set(compositeKeyHash, SetCompositeKeyHash)) and a data-class toString step.
package A

import androidx.compose.runtime.Composer

object e_2 {
    /** The Kotlin compiler's outlined toString step: appends a float and a closing char. */
    @JvmStatic fun g(text: StringBuilder, value: Float, end: Char): String = text.append(value).append(end).toString()

    @JvmStatic fun o(hash: Int, composer: Composer, value: Int, setter: (Any, Int) -> Unit) {
        composer.updateRememberedValue(hash)
        composer.apply(value, setter)
    }
}
