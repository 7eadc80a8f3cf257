// Adapter: kotlin.coroutines.Continuation under an invented readable name, the same adapter as x1.c_2
// (which it extends); of() wraps the library's.
package continuation

import kotlin.coroutines.Continuation

interface Resumable : x1.c_2 {
    companion object {
        @JvmStatic fun of(continuation: Continuation<*>): Resumable = continuation as? Resumable ?: Wrapped(x1.c_2.of(continuation))
    }

    private class Wrapped(continuation: x1.c_2) : Resumable, x1.c_2 by continuation
}
