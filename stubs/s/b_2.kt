// Adapter: the restart block of LazyRow (a library lambda) under a minified name: it composes the library's
// LazyRow again with the kept arguments.
package s

import androidx.compose.foundation.gestures.FlingBehavior
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

class b_2(
    val modifier: Modifier, val state: u_2, val padding: PaddingValues, val arrangement: Arrangement.Horizontal,
    val alignment: Alignment.Vertical, val fling: FlingBehavior, val scrollEnabled: Boolean, val content: Function1<*, *>,
    val changed: Int,
) : G1.e_2<Any?, Any?, Any?> {
    override fun i(p1: Any?, p2: Any?): Any? {
        H.p_2.draw(p1 as H.p_2) {
            LazyRow(modifier, state.state, padding, false, arrangement, alignment, fling, scrollEnabled, H.p_2.uncheckedCast<LazyListScope.() -> Unit>(content))
        }
        return Unit
    }
}
