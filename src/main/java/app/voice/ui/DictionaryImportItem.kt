/*
 * Draws one of two rows depending on kind: kind 0 is an import button whose enabled flag comes
 * from importState, and any other kind is a navigation row for the user dictionary. Both take
 * their click handler from composer.H(). They build a new one only when a watched state reports a
 * change through composer.f or the slot holds H.l_2.a.
 */
package app.voice.ui

import androidx.compose.runtime.MutableState

class DictionaryImportItem(val trigger: MutableState<Any?>, val importState: MutableState<Any?>, val kind: Int) : Function3<s.c_2, H.p_2, Int, Unit> {
    override fun invoke(scope: s.c_2, composer: H.p_2, changed: Int) {
        val empty = H.l_2.a
        when (kind) {
            0 -> {
                // Nothing changed and the composer may skip this item
                if ((changed and 0x11) == 16 && composer.y()) {
                    composer.M()
                } else {
                    // importState.value must be an EngineUiState, or the cast throws. The button
                    // is disabled while refreshing is true.
                    val enabled = !(importState.value as EngineUiState).refreshing
                    composer.R(5004770)
                    val triggerChanged = composer.f(trigger)
                    var onClick = composer.H()
                    if (triggerChanged || onClick === empty) {
                        onClick = ResetStateAction(trigger, 17)
                        composer.a0(onClick)
                    }
                    composer.p(false)
                    ActionButton("导入语音包", enabled, onClick as () -> Unit, composer, 6)
                }
            }
            else -> {
                if ((changed and 0x11) == 16 && composer.y()) {
                    composer.M()
                } else {
                    composer.R(-1633490746)
                    // The Boolean or does not short-circuit, so composer.f runs for both trigger
                    // and importState every time this branch draws.
                    val statesChanged = composer.f(trigger) or composer.f(importState)
                    var onClick = composer.H()
                    if (statesChanged || onClick === empty) {
                        onClick = ToggleFlagsAction(trigger, importState, 2)
                        composer.a0(onClick)
                    }
                    composer.p(false)
                    NavigationSettingRow("user-dictionary-entry", "用户词典管理", 2131034128, false, null, onClick as () -> Unit, composer, 54, 56)
                }
            }
        }
    }
}
