// Adapter: the screen's map of catalog download progress (a Compose SnapshotStateMap keyed by package
// id) under the readable name SectionActionHandler casts it to.
package progress

typealias ProgressTracker = androidx.compose.runtime.snapshots.SnapshotStateMap<*, *>
