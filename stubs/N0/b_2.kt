// Adapter: androidx.compose.ui.unit.Density under a minified name (a: density); the composer adapter's
// k() hands LocalDensity's value over in it.
package N0

import androidx.compose.ui.unit.Density

class b_2(val real: Density) : Density by real {
    fun a(): Float = real.density
}
