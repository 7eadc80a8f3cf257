// Adapter: the property setters of androidx.compose.ui.semantics (SemanticsPropertiesKt) under a minified
// name.
package z0

import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.stateDescription

/**
 * Sets the heading, click action, content and state descriptions, custom actions and role on a
 * semantics receiver by calling Compose's own setters.
 */
object t_2 {
    @JvmStatic fun d(receiver: SemanticsPropertyReceiver) = receiver.heading()

    @JvmStatic fun e(receiver: SemanticsPropertyReceiver, label: String?, action: Function0<*>?) =
        receiver.onClick(label, H.p_2.uncheckedCast<(() -> Boolean)?>(action))

    @JvmStatic fun f(receiver: SemanticsPropertyReceiver, description: String) {
        receiver.contentDescription = description
    }

    @JvmStatic fun g(receiver: SemanticsPropertyReceiver, actions: List<CustomAccessibilityAction>) {
        receiver.customActions = actions
    }

    @JvmStatic fun i(receiver: SemanticsPropertyReceiver, role: Int) {
        receiver.role = h_2(role).role
    }

    @JvmStatic fun j(receiver: SemanticsPropertyReceiver, description: String) {
        receiver.stateDescription = description
    }
}
