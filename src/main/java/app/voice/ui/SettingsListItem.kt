/*
 * Renders one general settings item chosen by kind, with content cast to a different type in each
 * branch. The branches are a language enhancement delete button for a VocalizerApp, a full-width
 * row holding an add-language button over a MutableState, and a theme dropdown over a
 * SettingsStore. The second branch runs composer.U(), then composer.l(factory) or composer.d0(),
 * then a series of H.d_2.S calls, the button, and finally composer.p(true). The button call must
 * stay inside that sequence. The other two branches each make a single call.
 */
package app.voice.ui

import androidx.compose.runtime.MutableState
import app.regex.FunctionAdapter
import tts.vocalizer.VocalizerApp

class SettingsListItem(val kind: Int, val content: Any?) : Function3<s.c_2, H.p_2, Int, Unit> {
    override fun invoke(scope: s.c_2, composer: H.p_2, changed: Int) {
        when (kind) {
            0 -> {
                // Nothing changed and the composer may skip this item
                if ((changed and 0x11) == 16 && composer.y()) {
                    composer.M()
                } else {
                    // content must be a VocalizerApp in this branch, or the cast throws.
                    LanguageEnhancementDeleteButton(content as VocalizerApp, composer, 0)
                }
            }
            1 -> {
                if ((changed and 0x11) == 16 && composer.y()) {
                    composer.M()
                } else {
                    val modifier = T.m_2.a
                    val fillWidth = androidx.compose.foundation.layout.c_2.a
                    val measurePolicy: app.ui.layout.M_2 = app.ui.layout.L_2.a(r.k_2.b, T.b_2.m, composer, 6)
                    val keyHash = composer.P_3
                    val localMap: H.m0_2 = composer.m()
                    val materialized: T.p_2 = T.a_2.c(composer, fillWidth)
                    val factory: s0.n_2 = s0.i_2.b
                    // Layout node filling the available width
                    composer.U()
                    // composer.O chooses between composer.l(factory) and composer.d0(). The same
                    // flag also forces the keyHash step below, even when composer.H() already
                    // equals keyHash.
                    if (composer.O) {
                        composer.l(factory)
                    } else {
                        composer.d0()
                    }
                    H.d_2.S(s0.i_2.e, composer, measurePolicy)
                    H.d_2.S(s0.i_2.d, composer, localMap)
                    val setKeyHash: s0.h_2 = s0.i_2.f
                    // keyHash was read from composer.P_3 before composer.U(). A.e_2.o runs when
                    // composer.O is set or when the value read back from the slot differs from
                    // keyHash.
                    if (composer.O || composer.H() != keyHash) {
                        A.e_2.o(keyHash, composer, keyHash, setKeyHash)
                    }
                    H.d_2.S(s0.i_2.c, composer, materialized)
                    composer.R(5004770)
                    val state = content as MutableState<Any?>
                    val stateChanged = composer.f(state)
                    var onClick = composer.H()
                    if (stateChanged || onClick === H.l_2.a) {
                        // A new ResetStateAction with kind 19 over the same state is built only
                        // when composer.f(state) reports a change or the slot still holds H.l_2.a.
                        onClick = ResetStateAction(state, 19)
                        composer.a0(onClick)
                    }
                    composer.p(false)
                    // The modifier chain tags the button with add-language-entry and then applies
                    // c_2.d with 48f and 0f. The button content is
                    // ComposableSingletons.addLanguageEntryContent, not a lambda built here.
                    E.k1_2.e(
                        onClick as () -> Unit,
                        androidx.compose.foundation.layout.c_2.d(
                            androidx.compose.ui.platform.a_2.a(modifier, "add-language-entry"), 48f, 0f, 2
                        ),
                        false, null, null, null, null, ComposableSingletons.addLanguageEntryContent, composer,
                        805306416, 508
                    )
                    // This composer.p(true) comes after the button. The handler block inside uses
                    // composer.p(false) after its own composer.R call.
                    composer.p(true)
                }
            }
            else -> {
                if ((changed and 0x11) == 16 && composer.y()) {
                    composer.M()
                } else {
                    val model = content as SettingsStore
                    // themeMode.value must be a ThemeMode. Because options lists every ThemeMode
                    // as an id/label pair, selectedKey always matches one of them.
                    val selectedLabel = (model.themeMode.value as ThemeMode).label
                    val options = ThemeMode.entries.map { Pair(it.id, it.label) }
                    val selectedKey = (model.themeMode.value as ThemeMode).id
                    composer.R(5004770)
                    val modelChanged = composer.h(model)
                    var onSelect = composer.H()
                    // Only model is a key here. The selection handler is recreated for a new
                    // SettingsStore, not when the selection changes.
                    if (modelChanged || onSelect === H.l_2.a) {
                        onSelect = FunctionAdapter(9, model)
                        composer.a0(onSelect)
                    }
                    composer.p(false)
                    // selectedKey, an id, is passed alongside selectedLabel, so the dropdown
                    // receives the current theme both as its id and as its label.
                    LanguageDropdown("视觉样式", selectedLabel, options, selectedKey, "general-theme", onSelect as (Any?) -> Unit, composer, 24582)
                }
            }
        }
    }
}
