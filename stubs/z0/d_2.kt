// Adapter: androidx.compose.ui.semantics.CustomAccessibilityAction under a minified name.
package z0

import androidx.compose.ui.semantics.CustomAccessibilityAction

fun d_2(label: String, action: Any): CustomAccessibilityAction =
    CustomAccessibilityAction(label, H.p_2.uncheckedCast<() -> Boolean>(action))
