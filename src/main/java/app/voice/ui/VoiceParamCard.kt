/*
 * Draws one adjustable integer parameter as a card: a header with an icon picked from the label
 * and a "label：value" text, then a row with a decrease button, a slider and an increase button.
 * The incoming value first goes through clampToRange, and that result drives the header text, the
 * slider position, the slider semantics and both step actions. Changes leave only through
 * onChange, either from a step action or from the slider callback built by rateSnapped. The card
 * keeps no state of its own and shows whatever value the caller passes back.
 */
package app.voice.ui

import E.O1_2
import E.k1_2
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlin.ranges.IntRange
import util.clampToRange

/** Parameter card content: icon and "label：value" line, then step buttons around a slider. */
class VoiceParamCard(private val value: Int, private val range: IntRange, private val steps: Int, private val label: String, private val formatter: (Int) -> String, private val onChange: (Int) -> Unit, private val testTag: String) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Column(modifier = Modifier.padding(16.dp)) {
            // Everything below uses this instead of value, so the header, slider and buttons all
            // show the same number.
            val current = clampToRange(value, range)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Icon resource per parameter label, with a fallback for other labels.
                val iconRes = when (label) {
                    "音高" -> 2131034124
                    "音量" -> 2131034129
                    "语速" -> 2131034127
                    else -> 2131034128
                }
                IconImage(iconRes)
                Text(
                    text = label + "：" + formatter(current),
                    modifier = Modifier.padding(start = 8.dp).semantics(properties = remember { SettingsCallbacks(26) as SemanticsPropertyReceiver.() -> Unit }),
                    style = MaterialTheme.typography.titleMedium,
                )
            }
            // Forcing a minimum of 1 keeps the next division from dividing by zero. For example,
            // range 0..100 with steps 10 gives 100/10 - 1 = 9 intermediate stops. Steps 30
            // truncates to 3 - 1 = 2. Range 0..5 with steps 10 gives 0 - 1, which is raised to 0.
            val stepCount = if (steps < 1) 1 else steps
            // Number of intermediate slider stops between the range ends.
            val sliderSteps = ((range.last - range.first) / stepCount - 1).coerceAtLeast(0)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The action is keyed on current, so a new action holding the latest value is
                // built after each change. The decrease and increase actions differ only in their
                // second argument: 0 here and 1 for increase.
                val onDecrease = remember(current, range, onChange) { StepAction(current, 0, onChange as Function1<*, *>, L1.h_2(range.first, range.last, 1)) as () -> Unit }
                k1_2.d(onDecrease, Modifier.semantics(properties = remember { SettingsCallbacks(27) as SemanticsPropertyReceiver.() -> Unit })) {
                    VoiceSettingsLambda.variant3(currentComposer, 0)
                }
                val sliderModifier = Modifier
                    .weight(1f)
                    .heightIn(min = 40.dp)
                    .testTag(testTag)
                    .semantics(
                        properties = remember(label, formatter, current, range, sliderSteps, onChange, stepCount) {
                            // The block is remembered with every input it reads, so it is rebuilt
                            // whenever the label, formatter, value, range or step settings change.
                            sliderSemantics(label, formatter, current, range, sliderSteps, stepCount, onChange)
                        },
                    )
                // The slider's float updates reach onChange through this callback from
                // rateSnapped. It is rebuilt when onChange, the range or stepCount changes.
                val onValueChange = remember(onChange, range, stepCount) { rateSnapped(range, stepCount, onChange) }
                O1_2.b(
                    current.toFloat(),
                    onValueChange,
                    sliderModifier,
                    true,
                    range.first.toFloat()..range.last.toFloat(),
                    sliderSteps,
                    null,
                    null,
                )
                val onIncrease = remember(current, range, onChange) { StepAction(current, 1, onChange as Function1<*, *>, L1.h_2(range.first, range.last, 1)) as () -> Unit }
                k1_2.d(onIncrease, Modifier.semantics(properties = remember { SettingsCallbacks(28) as SemanticsPropertyReceiver.() -> Unit })) {
                    VoiceSettingsLambda.variant5(currentComposer, 0)
                }
            }
        }
    }
}
