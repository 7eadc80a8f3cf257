// Adapter: kotlin.coroutines.Continuation under a minified name; of() wraps a continuation from the
// coroutine library.
package x1

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext

interface c_2 : Continuation<Any?> {
    companion object {
        @JvmStatic fun of(continuation: Continuation<*>): c_2 = continuation as? c_2 ?: Wrapped(H.p_2.uncheckedCast(continuation))
    }

    private class Wrapped(val continuation: Continuation<Any?>) : c_2 {
        override val context: CoroutineContext get() = continuation.context

        override fun resumeWith(result: Result<Any?>) = continuation.resumeWith(result)
    }
}
