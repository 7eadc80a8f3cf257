// Adapter: androidx.compose.runtime.snapshots.SnapshotMutableState under a minified name.
package H

interface o0_2 : b0_2
