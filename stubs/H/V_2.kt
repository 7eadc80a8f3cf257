// Adapter: the runtime's merged class of the empty-slot marker and the snapshot policies (minified name).
package H

import androidx.compose.runtime.SnapshotMutationPolicy
import androidx.compose.runtime.structuralEqualityPolicy

class V_2 {
    override fun toString() = "Empty"

    companion object {
        @JvmField val i: SnapshotMutationPolicy<Any?> = structuralEqualityPolicy()
    }
}
