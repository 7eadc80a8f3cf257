/*
 * Builds the accessibility semantics for a language toggle. When the toggle is enabled, it exposes
 * one custom action whose label is a state word prepended to the language label. When disabled, it
 * sets no action.
 */
package app.voice.ui

import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.customActions

internal class LanguageToggleSemantics(
    private val enabled: Boolean,
    private val checked: Boolean,
    private val label: String,
    private val onToggle: Function1<Any?, Any?>,
) : (SemanticsPropertyReceiver) -> Unit {

    override fun invoke(receiver: SemanticsPropertyReceiver) {
        val actions = when {
            enabled -> {
                // The word offers the opposite of the current state: a checked toggle is offered
                // "关闭", an unchecked one "打开".
                val stateText = if (checked) "关闭" else "打开"
                listOf(CustomAccessibilityAction(stateText + label, NegateCallback(onToggle, checked) as () -> Boolean))
            }
            else -> emptyList()
        }
        receiver.customActions = actions
    }
}
