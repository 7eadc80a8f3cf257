// Adapter: Modifier.clearAndSetSemantics (a) and Modifier.semantics (b) under a minified name; the block
// gets the receiver wrapped in the z0.k_2 adapter.
package z0

import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.semantics

object m_2 {
    @JvmStatic fun a(modifier: Modifier, block: Function1<*, *>): T.p_2 =
        T.p_2.of(modifier.clearAndSetSemantics { H.p_2.uncheckedCast<(k_2) -> Any?>(block)(k_2.of(this)) })

    @JvmStatic fun b(modifier: Modifier, merge: Boolean, block: Function1<*, *>): T.p_2 =
        T.p_2.of(modifier.semantics(merge) { H.p_2.uncheckedCast<(k_2) -> Any?>(block)(k_2.of(this)) })
}
