// Adapter: androidx.compose.runtime.snapshots.SnapshotMutableState under a minified name.
package H

import androidx.compose.runtime.MutableState

interface o0_2 : MutableState<Any?>, V0_2
