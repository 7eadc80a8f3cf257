// Adapter: kotlin.coroutines.Continuation under an invented readable name; of() wraps the library's.
package continuation

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext

interface Resumable : Continuation<Any?> {
    companion object {
        @JvmStatic fun of(continuation: Continuation<*>): Resumable = continuation as? Resumable ?: Wrapped(H.p_2.uncheckedCast(continuation))
    }

    private class Wrapped(val continuation: Continuation<Any?>) : Resumable {
        override val context: CoroutineContext get() = continuation.context

        override fun resumeWith(result: Result<Any?>) = continuation.resumeWith(result)
    }
}
