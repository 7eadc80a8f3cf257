// Adapter: the padding modifiers of androidx.compose.foundation.layout under a minified name (the ones
// ending in a default mask are the $default forms).
package androidx.compose.foundation.layout

import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

object b_2 {
    @JvmStatic fun e(modifier: Modifier, all: Float): T.p_2 = T.p_2.of(modifier.padding(Dp(all)))

    @JvmStatic fun f(modifier: Modifier, horizontal: Float, vertical: Float): T.p_2 =
        T.p_2.of(modifier.padding(Dp(horizontal), Dp(vertical)))

    @JvmStatic fun g(modifier: Modifier, horizontal: Float, vertical: Float, defaults: Int): T.p_2 =
        f(modifier, if (defaults and 1 != 0) 0f else horizontal, if (defaults and 2 != 0) 0f else vertical)

    /**
     * The library's padding(start, top, end, bottom) also takes a bottom inset, but this stub has
     * none, so bottom is always 0 dp.
     */
    @JvmStatic fun h(modifier: Modifier, start: Float, top: Float, end: Float, defaults: Int): T.p_2 = T.p_2.of(
        modifier.padding(
            start = Dp(if (defaults and 1 != 0) 0f else start),
            top = Dp(if (defaults and 2 != 0) 0f else top),
            end = Dp(if (defaults and 4 != 0) 0f else end),
        )
    )

    @JvmStatic fun d(modifier: Modifier, padding: PaddingValues): T.p_2 = T.p_2.of(modifier.padding(padding))
}
