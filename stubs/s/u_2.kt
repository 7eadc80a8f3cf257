// Adapter: androidx.compose.foundation.lazy.LazyListState under a minified name; w is its Saver.
package s

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.saveable.Saver

class u_2(val state: LazyListState) {
    companion object {
        @JvmField val w: Saver<u_2, Any> = Saver(
            save = { with(LazyListState.Saver) { save(it.state) } },
            restore = { saved -> LazyListState.Saver.restore(H.p_2.uncheckedCast(saved))?.let(::u_2) },
        )
    }
}
