// Adapter: androidx.compose.ui.unit.Density(density, fontScale) under a minified name.
package N0

import androidx.compose.ui.unit.Density

fun c_2(density: Float, fontScale: Float): Density = Density(density, fontScale)
