// Adapter: kotlin.Result's throwOnFailure and createFailure, and LazyColumn (compiled form) under an
// invented readable name.
package helpers

import androidx.compose.foundation.gestures.FlingBehavior
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object Common {
    @JvmStatic fun throwOnFailure(result: Any?) {
        if (result is base.FailureBox) throw result.exception
        u1.y_2.N(result)
    }

    @JvmStatic fun createFailure(exception: Throwable): Any = base.FailureBox(exception)

    @JvmStatic fun lazyColumn(
        modifier: Modifier, state: LazyListState?, padding: PaddingValues?, arrangement: Arrangement.Vertical,
        alignment: Alignment.Horizontal?, fling: FlingBehavior?, reverse: Boolean, content: Function1<*, *>,
        composer: Composer, changed: Int,
    ) = H.p_2.draw(composer) {
        // The fling argument is never passed on, so this list always scrolls with LazyColumn's
        // default fling behavior, whereas the library applies a caller's own.
        LazyColumn(
            modifier, state ?: rememberLazyListState(), padding ?: PaddingValues(0.dp), reverse, arrangement,
            alignment ?: Alignment.Start, content = H.p_2.uncheckedCast<LazyListScope.() -> Unit>(content),
        )
    }
}
