package actions

import androidx.compose.runtime.MutableIntState

/** Kind 2: the language-detection section asks for its state to be read again, by counting [state] up. */
class IntStateAction(private val kind: Int, private val state: MutableIntState) : () -> Unit {
    override fun invoke() {
        state.intValue += 1
    }
}
