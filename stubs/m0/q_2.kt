// Adapter: androidx.compose.ui.input.pointer's change checks under a minified name (a: changedToDown, c:
// changedToUp, both ignoring consumption).
package m0

import androidx.compose.ui.input.pointer.changedToDownIgnoreConsumed
import androidx.compose.ui.input.pointer.changedToUpIgnoreConsumed

object q_2 {
    @JvmStatic fun a(change: s_2): Boolean = change.change.changedToDownIgnoreConsumed()

    @JvmStatic fun c(change: s_2): Boolean = change.change.changedToUpIgnoreConsumed()
}
