// Adapter: androidx.compose.runtime.State under a minified name; of() wraps the library's state.
package H

import androidx.compose.runtime.State

interface V0_2 : State<Any?> {
    companion object {
        @JvmStatic fun of(state: State<*>): V0_2 = state as? V0_2 ?: Wrapped(state)
    }

    private class Wrapped(val state: State<*>) : V0_2 {
        override val value: Any? get() = state.value
    }
}
