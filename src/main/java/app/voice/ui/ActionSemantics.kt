/*
 * Builds a semantics block with one custom accessibility action, labelled in Chinese, that runs
 * the given click handler.
 */
package app.voice.ui

import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.customActions

private fun actionSemantics(onClick: () -> Unit): SemanticsPropertyReceiver.() -> Unit = {
    customActions = listOf(
        CustomAccessibilityAction("试听当前参数") {
            onClick()
            // Returning true reports the action as handled.
            true
        }
    )
}
