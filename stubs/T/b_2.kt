// Adapter: Alignment.Companion under a minified name; only the alignments the project reads. p, the start
// edge, serves both as a column's horizontal and a row's vertical alignment.
package T

import androidx.compose.ui.Alignment

object b_2 {
    @JvmField val m: Alignment.Vertical = Alignment.Top

    @JvmField val n: Alignment.Vertical = Alignment.CenterVertically

    @JvmField val p: StartEdge = StartEdge

    object StartEdge : Alignment.Horizontal by Alignment.Start, Alignment.Vertical by Alignment.Top
}
