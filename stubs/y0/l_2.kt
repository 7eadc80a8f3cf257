// Adapter: Compose's scroll capture candidate (node, depth, viewport bounds in window, coordinates) under a
// minified name.
package y0

import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.IntRect

class l_2(val node: z0.o_2, val depth: Int, val viewportBoundsInWindow: IntRect, val coordinates: LayoutCoordinates)
