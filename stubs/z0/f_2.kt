// Adapter: androidx.compose.ui.semantics.LiveRegionMode (boxed, Polite) under a minified name.
package z0

import androidx.compose.ui.semantics.LiveRegionMode

fun f_2(): LiveRegionMode = LiveRegionMode.Polite
