/*
 * Renders one of two rows in a lazy settings list, chosen by the index fixed at construction.
 * Index 0 embeds a platform Button through AndroidView, and every other index shows a navigation
 * row. Both branches draw on the same three state holders: the navigation row reads volumeState to
 * decide whether it is checked, and the remembered callbacks receive those holders.
 */
package app.voice.ui

import android.content.Context
import android.widget.Button
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

internal class GeneralSettingsItem(
    private val pitchState: MutableState<Int>,
    private val rateState: MutableState<Int>,
    private val volumeState: MutableState<String?>,
    private val index: Int,
) : @Composable (LazyItemScope) -> Unit {
    @Suppress("UNCHECKED_CAST")
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // Every index other than 0 falls through to the About ("关于") row, so index 1 and index 5
        // render the same thing.
        when (index) {
            0 -> AndroidView(
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("more-general"),
                factory = remember { SettingsCallbacks(25) as (Context) -> Button },
                update = remember(pitchState, rateState) {
                    ActionClickHandler(pitchState as MutableState<Any?>, rateState as MutableState<Any?>, volumeState as MutableState<Any?>, 1) as (Button) -> Unit
                },
            )
            else -> NavigationSettingRow(
                tag = "more-about",
                title = "关于",
                iconRes = 2131034112,
                checked = volumeState.value == "more-about",
                onCheckedChange = remember { ResetStateAction(volumeState as MutableState<Any?>, 22) },
                onClick = remember(pitchState, rateState) { ToggleFlagsAction(pitchState as MutableState<Any?>, rateState as MutableState<Any?>, 3) },
            )
        }
    }
}
