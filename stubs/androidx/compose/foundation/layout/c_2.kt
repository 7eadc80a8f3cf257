// Adapter: the size modifiers of androidx.compose.foundation.layout under a minified name.
package androidx.compose.foundation.layout

import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

object c_2 {
    @JvmField val a: T.p_2 = T.p_2.of(Modifier.fillMaxWidth())

    @JvmField val b: T.p_2 = T.p_2.of(Modifier.fillMaxSize())

    @JvmStatic fun d(modifier: Modifier, min: Float, max: Float, defaults: Int): T.p_2 = T.p_2.of(
        modifier.heightIn(if (defaults and 1 != 0) Dp.Unspecified else Dp(min), if (defaults and 2 != 0) Dp.Unspecified else Dp(max))
    )
}
