// Adapter: androidx.compose.runtime.MutableIntState under an invented readable name (get/set: intValue).
package voiceimport

import androidx.compose.runtime.MutableIntState

interface Counter : MutableIntState {
    fun get(): Int = intValue

    fun set(value: Int) {
        intValue = value
    }
}
