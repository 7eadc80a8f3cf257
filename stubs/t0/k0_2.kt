// Adapter: androidx.compose.ui.platform's composition locals under a minified name (f: LocalDensity).
package t0

import androidx.compose.ui.platform.LocalDensity

object k0_2 {
    @JvmField val f = LocalDensity
}
