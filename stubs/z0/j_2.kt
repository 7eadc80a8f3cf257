// Adapter: androidx.compose.ui.semantics.SemanticsActions under a minified name; only the actions the
// project sets or reads.
package z0

import androidx.compose.ui.semantics.SemanticsActions

object j_2 {
    @JvmField val e = u_2(SemanticsActions.ScrollByOffset)
    @JvmField val f = u_2(SemanticsActions.ScrollToIndex)
    @JvmField val r = u_2(SemanticsActions.Expand)
    @JvmField val s = u_2(SemanticsActions.Collapse)
    @JvmField val A = u_2(SemanticsActions.GetScrollViewportLength)
}
