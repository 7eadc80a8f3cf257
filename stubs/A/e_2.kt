// Adapter: the outlined composite key hash update of Layout (Updater.set(compositeKeyHash,
// SetCompositeKeyHash)) under a minified name.
package A

import androidx.compose.runtime.Composer

object e_2 {
    @JvmStatic fun o(hash: Int, composer: Composer, value: Int, setter: (Any, Int) -> Unit) {
        composer.updateRememberedValue(hash)
        composer.apply(value, setter)
    }
}
