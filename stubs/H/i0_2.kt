// Adapter: the runtime's snapshot state (mutableStateOf's result) under a minified name; wraps a library
// state, so that a state made by source-form code can be handed to the compiled-form classes.
package H

import androidx.compose.runtime.MutableState

class i0_2(state: MutableState<*>) : o0_2, runtime.MutableValue, MutableState<Any?> by p_2.uncheckedCast<MutableState<Any?>>(state)
