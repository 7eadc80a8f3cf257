// Adapter: Arrangement's fixed arrangements under a minified name (a, b: Row; c: Column).
package r

import androidx.compose.foundation.layout.Arrangement

object k_2 {
    @JvmField val a: Arrangement.Horizontal = Arrangement.Start

    @JvmField val b: Arrangement.Horizontal = Arrangement.SpaceBetween

    @JvmField val c: Arrangement.Vertical = Arrangement.Top
}
