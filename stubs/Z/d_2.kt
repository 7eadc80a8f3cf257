// Adapter: androidx.compose.ui.geometry.Rect under a minified name (a_3, b, c, d: left, top, right, bottom).
package Z

import androidx.compose.ui.geometry.Rect

class d_2(rect: Rect) {
    @JvmField val a_3 = rect.left
    @JvmField val b = rect.top
    @JvmField val c = rect.right
    @JvmField val d = rect.bottom
}
