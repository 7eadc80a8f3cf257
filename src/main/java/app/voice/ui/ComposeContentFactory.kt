/*
 * Composable body whose output depends on kind. Kind 0 draws IconImage for index, followed by the
 * String content as text. Any other kind builds a padded column. The column holds a row with a
 * fixed icon and a title, then a LanguageDropdown of speed boost steps. In that case index is the
 * current value and content is the (Int) -> Unit callback given to the dropdown.
 */
package app.voice.ui

import E.e2_2
import E.n2_2
import E.o2_2

class ComposeContentFactory(
    val index: Int,
    val kind: Int,
    val content: Any
) : (Any, H.p_2, Int) -> Unit {

    override fun invoke(scope: Any, composer: H.p_2, flags: Int) {
        when (kind) {
            // Outlined button content: icon followed by a label
            0 -> {
                // (flags and 0x11) == 16 holds only when bit 0x10 is set and bit 0x01 is clear,
                // for example 0x10 or 0x12 but not 0x11. If composer.y() is also true, only
                // composer.M() runs here.
                if ((flags and 0x11) == 16 && composer.y()) {
                    composer.M()
                } else {
                    IconImage(index, composer, 0)
                    e2_2.b(
                        content as String, null, 0L, 0L, 0L, null, 0L, 0, false, 0, 0, null, composer, 0,
                        131070
                    )
                }
            }

            // Card content: titled row plus the speed boost selector
            else -> {
                if ((flags and 0x11) == 16 && composer.y()) {
                    composer.M()
                } else {
                    val modifier = T.m_2.a
                    val paddedModifier = androidx.compose.foundation.layout.b_2.e(modifier, 16f)
                    // The column and the nested row follow the same steps. Each computes its
                    // policy, the composer.P_3 hash, the composer.m() locals and its modifier. It
                    // then calls l(nodeFactory) or d0() depending on composer.O, and applies each
                    // value through its s0.i_2 setter in that order.
                    val columnPolicy = r.r_2.a(r.k_2.c, T.b_2.p, composer, 0)
                    val columnHash = composer.P_3
                    val columnLocals = composer.m()
                    val columnModifier = T.a_2.c(composer, paddedModifier)
                    val nodeFactory = s0.i_2.b
                    composer.U()
                    if (composer.O) {
                        composer.l(nodeFactory)
                    } else {
                        composer.d0()
                    }
                    val setPolicy = s0.i_2.e
                    H.d_2.S(setPolicy, composer, columnPolicy)
                    val setLocals = s0.i_2.d
                    H.d_2.S(setLocals, composer, columnLocals)
                    val setHash = s0.i_2.f
                    // The hash setter is applied only when composer.O is true or composer.H()
                    // differs from the captured hash. The other setters are applied every time.
                    if (composer.O || composer.H() != columnHash) {
                        A.e_2.o(columnHash, composer, columnHash, setHash)
                    }
                    val setModifier = s0.i_2.c
                    H.d_2.S(setModifier, composer, columnModifier)

                    val rowAlignment = T.b_2.n
                    val rowPolicy = app.ui.layout.L_2.a(r.k_2.a, rowAlignment, composer, 48)
                    val rowHash = composer.P_3
                    val rowLocals = composer.m()
                    val rowModifier = T.a_2.c(composer, modifier)
                    composer.U()
                    if (composer.O) {
                        composer.l(nodeFactory)
                    } else {
                        composer.d0()
                    }
                    H.d_2.S(setPolicy, composer, rowPolicy)
                    H.d_2.S(setLocals, composer, rowLocals)
                    if (composer.O || composer.H() != rowHash) {
                        A.e_2.o(rowHash, composer, rowHash, setHash)
                    }
                    H.d_2.S(setModifier, composer, rowModifier)
                    IconImage(2131034127, composer, 0)
                    val titleStyle = (composer.k(o2_2.a) as n2_2).h
                    val titleModifier = androidx.compose.foundation.layout.b_2.h(modifier, 8f, 0f, 0f, 14)
                    composer.R(1849434622)
                    var semanticsBlock = composer.H()
                    // A new SettingsCallbacks(17) is built and passed to composer.a0 only when
                    // composer.H() returns H.l_2.a. Otherwise the returned value is cast and used
                    // as the semantics block.
                    if (semanticsBlock == H.l_2.a) {
                        semanticsBlock = SettingsCallbacks(17)
                        composer.a0(semanticsBlock)
                    }
                    @Suppress("UNCHECKED_CAST")
                    val semantics = semanticsBlock as (z0.k_2) -> Unit
                    composer.p(false)
                    e2_2.b(
                        "语速加倍", z0.m_2.b(titleModifier, false, semantics), 0L, 0L, 0L, null, 0L, 0, false, 0,
                        0, titleStyle, composer, 6, 65532
                    )
                    composer.p(true)

                    val current = index
                    val speedValueText = formatSpeedBoost(current)
                    // Nine steps, 10, 15, ..., 50, each paired with its formatted label. index is
                    // shown as the current value even when it is not one of these steps.
                    val speedSteps = (10..50 step 5).map { speed ->
                        Pair(speed, formatSpeedBoost(speed))
                    }
                    @Suppress("UNCHECKED_CAST")
                    LanguageDropdown(
                        "语速加倍",
                        speedValueText,
                        speedSteps,
                        current,
                        "speed-boost",
                        content as (Int) -> Unit,
                        composer,
                        24582
                    )
                    composer.p(true)
                }
            }
        }
    }
}
