// Adapter: SemanticsPropertyReceiver (SemanticsConfiguration) under a minified name: d(key, value) sets a
// property, d reads the configuration's properties. of() wraps the receiver the library hands in.
package z0

import androidx.compose.ui.semantics.SemanticsConfiguration
import androidx.compose.ui.semantics.SemanticsPropertyReceiver

class k_2 private constructor(val receiver: SemanticsPropertyReceiver) : SemanticsPropertyReceiver by receiver {
    fun d(key: Any, value: Any?) = receiver.set(u_2.real<Any?>(key), value)

    val d: Props get() = Props(receiver as SemanticsConfiguration)

    class Props(private val config: SemanticsConfiguration) {
        fun containsKey(key: Any): Boolean = u_2.real<Any?>(key) in config

        fun get(key: Any): Any? = config.getOrElseNullable(u_2.real<Any?>(key)) { null }
    }

    companion object {
        @JvmStatic fun of(receiver: SemanticsPropertyReceiver): k_2 = receiver as? k_2 ?: k_2(receiver)
    }
}
