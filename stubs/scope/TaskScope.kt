// Adapter: kotlinx.coroutines.CoroutineScope under an invented readable name; of() wraps the library's.
package scope

import kotlinx.coroutines.CoroutineScope

interface TaskScope : CoroutineScope {
    companion object {
        @JvmStatic fun of(scope: CoroutineScope): TaskScope = scope as? TaskScope ?: Wrapped(scope)
    }

    private class Wrapped(scope: CoroutineScope) : TaskScope, CoroutineScope by scope
}
