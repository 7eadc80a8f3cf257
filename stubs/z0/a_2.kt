// Adapter: androidx.compose.ui.semantics.AccessibilityAction under a minified name.
package z0

import androidx.compose.ui.semantics.AccessibilityAction

fun a_2(label: String?, action: Any?): AccessibilityAction<Function<Boolean>> = AccessibilityAction(label, H.p_2.uncheckedCast(action))
