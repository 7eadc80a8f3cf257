// Adapter: Arrangement.spacedBy(dp) under an invented readable name.
package layout

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.ui.unit.dp

class SpacedArrangement(space: Int) : Arrangement.HorizontalOrVertical by Arrangement.spacedBy(space.dp)
