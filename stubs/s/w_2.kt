// Adapter: the LazyListState initialiser of rememberLazyListState (a merged lambda, kind 0) under a minified
// name.
package s

import androidx.compose.foundation.lazy.LazyListState

class w_2(kind: Int) : G1.a_2<u_2> {
    override fun a() = u_2(LazyListState())
}
