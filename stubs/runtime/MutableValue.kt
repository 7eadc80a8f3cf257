// Adapter: androidx.compose.runtime.MutableState under an invented readable name (H.i0_2 wraps a library
// state as one).
package runtime

interface MutableValue : androidx.compose.runtime.MutableState<Any?>, ReadableValue
