// Adapter: Arrangement.Top under an invented readable name.
package layout

import androidx.compose.foundation.layout.Arrangement

object Arrangements {
    @JvmField val TOP: VerticalArrangement = object : VerticalArrangement, Arrangement.Vertical by Arrangement.Top {}
}
