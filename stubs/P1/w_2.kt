// Adapter: kotlinx.coroutines.CoroutineScope under a minified name; of() wraps the library's scope.
package P1

import kotlinx.coroutines.CoroutineScope

interface w_2 : CoroutineScope {
    companion object {
        @JvmStatic fun of(scope: CoroutineScope): w_2 = scope as? w_2 ?: Wrapped(scope)
    }

    private class Wrapped(scope: CoroutineScope) : w_2, CoroutineScope by scope
}
