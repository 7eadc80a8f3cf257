// Adapter: androidx.compose.ui.geometry.Rect under an invented readable name (ZERO: Rect.Zero).
package geometry

import androidx.compose.ui.geometry.Rect

class Bounds(val rect: Rect) {
    companion object {
        @JvmField val ZERO = Bounds(Rect.Zero)
    }
}
