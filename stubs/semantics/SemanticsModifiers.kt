// Adapter: Modifier.semantics under an invented readable name; the block gets the receiver wrapped in the
// z0.k_2 adapter.
package semantics

import androidx.compose.ui.Modifier

object SemanticsModifiers {
    @JvmStatic fun semantics(modifier: Modifier, merge: Boolean, block: Function1<*, *>): modifier.UiModifier = z0.m_2.b(modifier, merge, block)
}
