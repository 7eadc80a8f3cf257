// Adapter: androidx.compose.runtime.snapshots.SnapshotStateList under an invented readable name; of()
// wraps the library's list.
package snapshots

interface SnapshotList : MutableList<Any?> {
    companion object {
        @JvmStatic fun of(list: MutableList<Any?>): SnapshotList = list as? SnapshotList ?: Wrapped(list)
    }

    private class Wrapped(list: MutableList<Any?>) : SnapshotList, MutableList<Any?> by list
}
