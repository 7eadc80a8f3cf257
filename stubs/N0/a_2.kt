// Adapter: androidx.compose.ui.unit.Constraints (packed in a long) under a minified name (g: maxHeight,
// h: maxWidth).
package N0

import androidx.compose.ui.unit.Constraints

object a_2 {
    @JvmStatic fun g(constraints: Long): Int = Constraints(constraints).maxHeight

    @JvmStatic fun h(constraints: Long): Int = Constraints(constraints).maxWidth
}
