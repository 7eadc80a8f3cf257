// Adapter: androidx.compose.material3.Slider under a minified name.
package E

import androidx.compose.material3.Slider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

object O1_2 {
    /**
     * Ignores colors, which the library Slider applies.
     */
    @Composable @JvmStatic fun b(
        value: Float, onValueChange: (Float) -> Unit, modifier: Modifier, enabled: Boolean,
        valueRange: ClosedFloatingPointRange<Float>, steps: Int, onValueChangeFinished: (() -> Unit)?, colors: Any?,
    ) = Slider(value, onValueChange, modifier, enabled, valueRange, steps, onValueChangeFinished)
}
