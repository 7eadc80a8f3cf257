// Adapter: Arrangement.spacedBy(dp) (Arrangement.SpacedAligned) under a minified name.
package r

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.ui.unit.Dp

fun h_2(space: Float): Arrangement.HorizontalOrVertical = Arrangement.spacedBy(Dp(space))
