/*
 * Draws one voice card: a clickable column holding a title row, with an icon and the voice name,
 * and a detail row, with the language name plus a 已选定 (selected) mark when selected is true. h
 * reads the composer and flags from its second and third arguments and returns early on the skip
 * check. It caches three callbacks through composer.H() and composer.a0(): the long-click action,
 * the row semantics and the mark semantics. Each composer.U() is matched by a later
 * composer.p(true). The title row closes at its own end, while the detail row and the column close
 * together in the last two calls.
 */
package app.voice.ui

import androidx.compose.runtime.MutableState
import E.e2_2
import E.n2_2
import E.o2_2


import java.util.LinkedHashMap

import tts.vocalizer.voice.VoiceEntry

class VoiceEntryCard(
    @JvmField val voiceName: String,
    @JvmField val selectedState: MutableState<Any?>,
    @JvmField val onUse: G1.a_2<*>,
    @JvmField val selected: Boolean,
    @JvmField val onSelect: G1.a_2<*>,
    @JvmField val onRemove: G1.a_2<*>,
    @JvmField val entry: VoiceEntry
) : G1.f_2<Any?, Any?, Any?, Any?> {
    override fun h(ignored: Any?, any: Any?, any2: Any?): Any? {
        val card = ignored as r.t_2
        val composer = any as H.p_2
        // Skip check: flags of 16 mask to 16, so when composer.y() is true the method calls
        // composer.M() and skips the card. Flags of 17 mask to 17 and always draw.
        if ((any2 as Number).toInt() and 17 == 16 && composer.y()) {
            composer.M()
            return Unit
        }
        val baseModifier = T.m_2.a
        val fill = androidx.compose.foundation.layout.c_2.a
        val modifier = androidx.compose.foundation.layout.c_2.d(fill, 64f, 0.0f, 2)
        val actionLabel = "使用" + voiceName
        val actionLabel2 = "编辑或移除" + voiceName
        val role = z0.h_2(0)
        composer.R(5004770)
        val stateChanged = composer.f(selectedState)
        var onLongClick = composer.H()
        val empty = H.l_2.a
        if (stateChanged || onLongClick === empty) {
            // The long-click action captures selectedState and is rebuilt only when that state
            // object changes or the value read back equals H.l_2.a.
            onLongClick = ResetStateAction(selectedState, 24)
            composer.a0(onLongClick)
        }
        val onLongClickBlock = onLongClick as G1.a_2<*>
        composer.p(false)
        // Both labels are built from voiceName. For example, voiceName "V1" gives 使用V1 (use V1)
        // and 编辑或移除V1 (edit or remove V1).
        val clickable = androidx.compose.foundation.a_2.e(modifier, actionLabel, role, actionLabel2, onLongClickBlock, onUse)
        composer.R(-1224400529)
        // selected goes through composer.g, while the other captured values go through composer.f.
        // A change to any of the four rebuilds VoiceItemSemantics.
        val selectedChanged = composer.g(selected)
        val changedAny = selectedChanged or composer.f(onSelect) or composer.f(voiceName)
        val changedAll = changedAny or composer.f(onRemove)
        var semantics = composer.H()
        if (changedAll || semantics === empty) {
            semantics = VoiceItemSemantics(selected, voiceName, onSelect as () -> Unit, onRemove as () -> Unit)
            composer.a0(semantics)
        }
        val semanticsBlock = semantics as Function1<*, *>
        composer.p(false)
        val padded = androidx.compose.foundation.layout.b_2.e(z0.m_2.b(clickable, true, semanticsBlock), 16f)

        // Outer column
        val columnPolicy = r.r_2.a(r.k_2.c, T.b_2.p, composer, 0)
        val columnHash = composer.P_3
        val columnLocals = composer.m()
        val columnModifier = T.a_2.c(composer, padded)
        val factory = s0.i_2.b
        composer.U()
        if (composer.O) {
            composer.l(factory)
        } else {
            composer.d0()
        }
        val setMeasurePolicy = s0.i_2.e
        H.d_2.S(setMeasurePolicy, composer, columnPolicy)
        val setLocalMap = s0.i_2.d
        H.d_2.S(setLocalMap, composer, columnLocals)
        val setHash = s0.i_2.f
        if (composer.O || composer.H() != columnHash) {
            A.e_2.o(columnHash, composer, columnHash, setHash)
        }
        val setModifier = s0.i_2.c
        H.d_2.S(setModifier, composer, columnModifier)

        // Title row: icon and voice name
        val centerVertically = T.b_2.n
        val titlePolicy = app.ui.layout.L_2.a(r.k_2.a, centerVertically, composer, 48)
        val titleHash = composer.P_3
        val titleLocals = composer.m()
        val titleModifier = T.a_2.c(composer, fill)
        composer.U()
        if (composer.O) {
            composer.l(factory)
        } else {
            composer.d0()
        }
        H.d_2.S(setMeasurePolicy, composer, titlePolicy)
        H.d_2.S(setLocalMap, composer, titleLocals)
        if (composer.O || composer.H() != titleHash) {
            A.e_2.o(titleHash, composer, titleHash, setHash)
        }
        H.d_2.S(setModifier, composer, titleModifier)
        IconImage(2131034112, composer, 0)
        val typography = o2_2.a
        val titleStyle = (composer.k(typography) as n2_2).j
        e2_2.b(voiceName, app.ui.layout.N_2.a(), 0L, 0L, 0L, null, 0L, 0, false, 0, 0, titleStyle, composer, 0, 65532)
        composer.p(true)

        // Detail row: language and selection mark
        val detailPolicy = app.ui.layout.L_2.a(r.h_2(6f), centerVertically, composer, 54)
        val detailHash = composer.P_3
        val detailLocals = composer.m()
        val detailModifier = T.a_2.c(composer, fill)
        composer.U()
        if (composer.O) {
            composer.l(factory)
        } else {
            composer.d0()
        }
        H.d_2.S(setMeasurePolicy, composer, detailPolicy)
        H.d_2.S(setLocalMap, composer, detailLocals)
        if (composer.O || composer.H() != detailHash) {
            A.e_2.o(detailHash, composer, detailHash, setHash)
        }
        H.d_2.S(setModifier, composer, detailModifier)
        val languageNames: LinkedHashMap<String, String> = app.voice.ui.languageNames
        val language = entry.lang3
        // Falls back to the raw code: if lang3 is "xyz" and languageNames has no such key, the
        // label reads "xyz".
        val name = languageNames[language]
        val label = name ?: language
        e2_2.b(label, null, 0L, 0L, 0L, null, 0L, 0, false, 0, 0, (composer.k(typography) as n2_2).l, composer, 0, 65534)
        // This group wraps the optional mark. The composer.p(false) after the if closes it whether
        // or not selected is true, so the pairing holds in both branches.
        composer.R(501921702)
        if (selected) {
            val labelStyle = (composer.k(typography) as n2_2).l
            val markColor = (composer.k(E.W_2.a) as E.U_2).a
            composer.R(1849434622)
            var markSemantics = composer.H()
            // No inputs are checked here, so SettingsCallbacks(29) is built only when the value
            // read back equals H.l_2.a, and is reused otherwise.
            if (markSemantics === empty) {
                markSemantics = SettingsCallbacks(29)
                composer.a0(markSemantics)
            }
            val markSemanticsBlock = markSemantics as Function1<*, *>
            composer.p(false)
            e2_2.b("已选定", z0.m_2.a(baseModifier, markSemanticsBlock), markColor, 0L, 0L, null, 0L, 0, false, 0, 0, labelStyle, composer, 6, 65528)
        }
        composer.p(false)
        // These two calls close the detail row and then the outer column, in that order.
        composer.p(true)
        composer.p(true)
        return Unit
    }
}
