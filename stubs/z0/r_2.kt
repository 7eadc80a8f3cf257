// Adapter: androidx.compose.ui.semantics.SemanticsProperties under a minified name; only the keys the
// project sets or reads.
package z0

import androidx.compose.ui.semantics.SemanticsProperties

object r_2 {
    @JvmField val d = u_2(SemanticsProperties.PaneTitle)
    @JvmField val f = u_2(SemanticsProperties.CollectionInfo)
    @JvmField val i = u_2(SemanticsProperties.Disabled)
    @JvmField val j = u_2(SemanticsProperties.LiveRegion)
    @JvmField val l = u_2(SemanticsProperties.IsTraversalGroup)
    @JvmField val o = u_2(SemanticsProperties.HorizontalScrollAxisRange)
    @JvmField val p = u_2(SemanticsProperties.VerticalScrollAxisRange)
    @JvmField val t = u_2(SemanticsProperties.TestTag)
    @JvmField val E = u_2(SemanticsProperties.IndexForKey)
}
