/*
 * Builds slider accessibility semantics: the label, the spoken value, range info and three ways to
 * change the value, each passed through snapToStep before onChange.
 */
package app.voice.ui

import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.semantics.stateDescription
import kotlin.math.roundToInt

/**
 * sliderSteps is used only for ProgressBarRangeInfo, while step drives the snapping.
 */
internal fun sliderSemantics(
    label: String,
    valueText: (Int) -> String,
    value: Int,
    range: IntRange,
    sliderSteps: Int,
    step: Int,
    onChange: (Int) -> Unit
): SemanticsPropertyReceiver.() -> Unit = {
    contentDescription = label
    stateDescription = valueText(value)
    progressBarRangeInfo = ProgressBarRangeInfo(
        value.toFloat(),
        range.first.toFloat()..range.last.toFloat(),
        sliderSteps
    )
    setProgress { target ->
        onChange(snapToStep(target.roundToInt(), range, step))
        true
    }
    customActions = listOf(
        CustomAccessibilityAction("增加$label") {
            // Increase and decrease move one step from the value captured when the block was
            // built, so that value must be current. For example, value 50 with step 10 asks
            // snapToStep for 60.
            onChange(snapToStep(value + step, range, step))
            true
        },
        CustomAccessibilityAction("减少$label") {
            onChange(snapToStep(value - step, range, step))
            true
        }
    )
}
