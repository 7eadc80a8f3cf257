// Adapter: androidx.compose.ui.layout's LayoutCoordinates.boundsInWindow under a minified name (e).
package q0

import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow

object T_2 {
    @JvmStatic fun e(coordinates: LayoutCoordinates): Z.d_2 = Z.d_2(coordinates.boundsInWindow())
}
