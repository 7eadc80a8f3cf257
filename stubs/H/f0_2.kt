// Adapter: androidx.compose.runtime.MutableIntState under a minified name (g/h: intValue); it is also the
// readable-named voiceimport.Counter. of() wraps a library state.
package H

import androidx.compose.runtime.MutableIntState

interface f0_2 : voiceimport.Counter {
    fun g(): Int = intValue

    fun h(value: Int) {
        intValue = value
    }

    companion object {
        @JvmStatic fun of(state: MutableIntState): f0_2 = state as? f0_2 ?: Wrapped(state)
    }

    private class Wrapped(state: MutableIntState) : f0_2, MutableIntState by state
}
