// Adapter: androidx.compose.ui.semantics.ScrollAxisRange under a minified name (a: value, b: maxValue).
package z0

import androidx.compose.ui.semantics.ScrollAxisRange

class i_2(@JvmField val a: () -> Float, @JvmField val b: () -> Float) {
    val range: ScrollAxisRange get() = ScrollAxisRange(a, b)
}
