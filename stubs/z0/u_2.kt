// Adapter: androidx.compose.ui.semantics.SemanticsPropertyKey under a minified name (a: setValue).
package z0

import androidx.compose.ui.semantics.ScrollAxisRange
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.SemanticsPropertyReceiver

class u_2(val key: SemanticsPropertyKey<*>) {
    fun a(receiver: SemanticsPropertyReceiver, value: Any?) = receiver.set(real<Any?>(this), if (value is i_2) value.range else value)

    companion object {
        /** The library key behind [key] (an adapter or the key itself). */
        @JvmStatic fun <T> real(key: Any): SemanticsPropertyKey<T> = H.p_2.uncheckedCast(if (key is u_2) key.key else key)
    }
}
