/*
 * Renders one of three navigation rows in a settings list, chosen by the fixed index: 0 for
 * language detection, 1 for pronunciation, and any other value for diagnostics. A row is checked
 * when languageState holds that row's own tag string. Every click callback is built from the same
 * three boolean states and differs only in the kind number 1, 2 or 3 passed to DetectionCallback.
 */
package app.voice.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class MoreSettingsItem(
    private val voiceState: MutableState<Boolean>,
    private val rateState: MutableState<Boolean>,
    private val pitchState: MutableState<Boolean>,
    private val languageState: MutableState<String?>,
    private val index: Int,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        when (index) {
            0 -> NavigationSettingRow(
                tag = "more-language-detection",
                title = "语言检测设置",
                iconRes = 2131034121,
                checked = languageState.value == "more-language-detection",
                onCheckedChange = remember { ResetStateAction(languageState as MutableState<Any?>, 18) },
                onClick = remember(voiceState, rateState, pitchState) {
                    // The click callback is rebuilt whenever any of the three boolean holders
                    // changes identity.
                    DetectionCallback(voiceState, rateState, pitchState, 1)
                },
            )
            1 -> NavigationSettingRow(
                tag = "more-pronunciation",
                title = "发音设置",
                iconRes = 2131034128,
                checked = languageState.value == "more-pronunciation",
                onCheckedChange = remember { ResetStateAction(languageState as MutableState<Any?>, 20) },
                onClick = remember(voiceState, rateState, pitchState) {
                    DetectionCallback(voiceState, rateState, pitchState, 2)
                },
            )
            else -> NavigationSettingRow(
                tag = "more-diagnostics",
                title = "应用诊断",
                iconRes = 2131034128,
                checked = languageState.value == "more-diagnostics",
                onCheckedChange = remember { ResetStateAction(languageState as MutableState<Any?>, 21) },
                onClick = remember(voiceState, rateState, pitchState) {
                    DetectionCallback(voiceState, rateState, pitchState, 3)
                },
            )
        }
    }
}
