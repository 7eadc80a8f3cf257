/*
 * Renders four settings and user-dictionary UI fragments from one class whose five constructor
 * fields change meaning with kind: 0 draws a dictionary entry card, 1 emits one menu item per
 * option pair, 2 builds a preferred-language dropdown, and any other value builds the diagnostics
 * row. h casts its three arguments and passes the composer and the int flags to the private method
 * that kind selects. Each method caches its callbacks through composer.H() and composer.a0(), and
 * rebuilds one only when a tracked input changed or the value read back equals H.l_2.a. Every
 * composer.R(...) is matched by a later composer.p(false), and every composer.U() by a later
 * composer.p(true).
 */
package app.voice.ui

import androidx.compose.runtime.MutableState
import E.e2_2
import E.n2_2
import E.o2_2

import android.app.Activity
import android.content.SharedPreferences

import java.util.ArrayList

import app.dictionary.UserDictionaryEntry
import app.voice2.VoiceSettings

/**
 * The Any? fields hold different types for each kind. For example, first is onDelete for kind 0,
 * the option list for kind 1, the added-language set for kind 2 and VoiceSettings otherwise. A
 * mismatched field throws ClassCastException at its cast in the chosen method.
 */
class ComposeBlock(
    @JvmField val first: Any?,
    @JvmField val second: Any?,
    @JvmField val third: Any?,
    @JvmField val fourth: Any?,
    @JvmField val fifth: Any?,
    @JvmField val kind: Int
) : G1.f_2<Any?, Any?, Any?, Any?> {

    /**
     * Builds the language dropdown block by reordering its arguments. first becomes the
     * added-language set, second the candidate tags, third the settings, fourth the selected tag
     * and fifth onSelect, and kind is fixed at 2.
     */
    constructor(
        langid: String,
        language: Set<String>,
        langid1: List<String>,
        settings: VoiceSettings,
        onSelect: H.f0_2
    ) : this(language, langid1, settings, langid, onSelect, 2)

    override fun h(any: Any?, any2: Any?, any3: Any?): Any? {
        // Any kind other than 0, 1 or 2, such as 3 or -1, falls through to composeP3. The third
        // argument must be a Number, or its cast throws.
        return when (kind) {
            0 -> composeP0(
                any as r.t_2,
                any2 as H.p_2,
                (any3 as Number).toInt()
            )
            1 -> composeP1(
                any as r.t_2,
                any2 as H.p_2,
                (any3 as Number).toInt()
            )
            2 -> composeP2(
                any as s.c_2,
                any2 as H.p_2,
                (any3 as Number).toInt()
            )
            else -> composeP3(
                any as s.c_2,
                any2 as H.p_2,
                (any3 as Number).toInt()
            )
        }
    }

    // Card content for one user dictionary entry.
    private fun composeP0(
        card: r.t_2,
        composer: H.p_2,
        i: Int
    ): Any? {
        // This skip check is shared by all four methods. For i = 16, i and 17 gives 16, so when
        // composer.y() is true the method calls composer.M() and returns Unit without drawing. For
        // i = 17 the result is 17, so the card is always drawn.
        if ((i and 17) == 16 && composer.y()) {
            composer.M()
            return Unit
        }
        val onDelete = first as G1.a_2<*>
        val onEdit = second as G1.a_2<*>
        val clickable = androidx.compose.foundation.a_2.e(
            androidx.compose.foundation.layout.c_2.d(androidx.compose.foundation.layout.c_2.a, 72f, 0.0f, 2),
            "编辑用户词典", z0.h_2(0),
            "删除用户词典", onDelete, onEdit
        )
        composer.R(-1633490746)
        val entry = third as UserDictionaryEntry
        val entryChanged = composer.h(entry)
        // The semantics block captures both entry and onDelete, so a change to either one rebuilds
        // it.
        val changedAny = entryChanged or composer.f(onDelete)
        var semantics = composer.H()
        if (changedAny || semantics === H.l_2.a) {
            semantics = app.tts.service.ActionLambda(entry, 4, onDelete)
            composer.a0(semantics)
        }
        val semanticsBlock = semantics as Function1<*, *>
        composer.p(false)
        val padded = androidx.compose.foundation.layout.b_2.f(z0.m_2.b(clickable, false, semanticsBlock), 16f, 12f)
        val measurePolicy = r.r_2.a(r.h_2(4f), T.b_2.p, composer, 6)
        val keyHash = composer.P_3
        val localMap = composer.m()
        val materialized = T.a_2.c(composer, padded)
        val factory = s0.i_2.b
        composer.U()
        // composer.O chooses composer.l(factory) over composer.d0(). The same flag also forces the
        // hash write below, even when the value read back already equals keyHash.
        if (composer.O) {
            composer.l(factory)
        } else {
            composer.d0()
        }
        H.d_2.S(s0.i_2.e, composer, measurePolicy)
        H.d_2.S(s0.i_2.d, composer, localMap)
        val setHash = s0.i_2.f
        if (composer.O || composer.H() != keyHash) {
            A.e_2.o(keyHash, composer, keyHash, setHash)
        }
        H.d_2.S(s0.i_2.c, composer, materialized)
        // Joins pattern and replacement with an arrow. For example, pattern "abc" and replacement
        // "xyz" give "abc → xyz".
        val title = entry.pattern + " → " + entry.replacement
        val typography = o2_2.a
        e2_2.b(title, null, 0L, 0L, 0L, null, 0L, 0, false, 0, 0, (composer.k(typography) as n2_2).h, composer, 0, 65534)
        // Shows 正则表达式 (regular expression) when entry.regex is true and 普通替换 (plain replacement)
        // otherwise.
        e2_2.b(
            if (entry.regex) "正则表达式" else "普通替换", null, 0L, 0L, 0L,
            null, 0L, 0, false, 0, 0, null, composer, 0, 131070
        )
        // fourth and fifth must both be Strings; they are joined with a full-width comma.
        e2_2.b(
            (fourth as String) + "，" + (fifth as String), null, 0L, 0L, 0L, null, 0L, 0, false, 0, 0,
            (composer.k(typography) as n2_2).l, composer, 0, 65534
        )
        composer.p(true)
        return Unit
    }

    // Menu items of a dropdown, one per option pair.
    private fun composeP1(
        menu: r.t_2,
        composer: H.p_2,
        i: Int
    ): Any? {
        if ((i and 17) == 16 && composer.y()) {
            composer.M()
            return Unit
        }
        // An empty option list emits no items, but the method still returns Unit.
        for (option in first as List<t1.f_2<*, *>>) {
            val value = option.d
            val label = option.e as String
            val text = P.f_2.b(-2004181129, MessageDialogContent(label, 1), composer)
            composer.R(-1746271574)
            val expandedState = second as MutableState<Any?>
            val stateChanged = composer.f(expandedState)
            val onValueChange = third as Function1<*, *>
            // Including composer.h(value) ties the cached click to the current option, so each
            // loop pass rebuilds it when its value differs from the one stored at that position.
            val changedAny = stateChanged or composer.f(onValueChange) or composer.h(value)
            var onClick = composer.H()
            if (changedAny || onClick === H.l_2.a) {
                onClick = app.pcm.VoiceTask(onValueChange, value, expandedState, 4)
                composer.a0(onClick)
            }
            val onClickBlock = onClick as G1.a_2<*>
            composer.p(false)
            // The test tag is fourth, then "-option:", then the value. For example, fourth "voice"
            // and value "en" give "voice-option:en".
            val tagged = androidx.compose.ui.platform.a_2.a(T.m_2.a, (fourth as String) + "-option:" + value)
            composer.R(-1633490746)
            val semanticsChanged = composer.h(value) or composer.h(fifth)
            var semantics = composer.H()
            if (semanticsChanged || semantics === H.l_2.a) {
                semantics = app.tts.service.ActionLambda(value, 11, fifth)
                composer.a0(semantics)
            }
            val semanticsBlock = semantics as Function1<*, *>
            composer.p(false)
            E.o_2.a(text, onClickBlock, z0.m_2.b(tagged, false, semanticsBlock), false, null, null, composer, 6)
        }
        return Unit
    }

    // Preferred language selection.
    private fun composeP2(
        listItem: s.c_2,
        composer: H.p_2,
        i: Int
    ): Any? {
        if ((i and 17) == 16 && composer.y()) {
            composer.M()
            return Unit
        }
        val selectedTag = fourth as String
        // Suppose selectedTag is "fr" and the set lacks it: the label is getLanguageName("fr")
        // followed by （未添加） (not added). When the tag is in the set, nothing is appended.
        val active = getLanguageName(selectedTag) + if ((first as Set<*>).contains(selectedTag)) "" else "（未添加）"
        val candidates = ArrayList<t1.f_2<String, String>>(u1.o_2.s0(second as List<*>))
        // Adds one (tag, display name) pair per candidate tag, keeping the order of the list.
        for (languageTag in second as Iterable<String>) {
            val display = getLanguageName(languageTag)
            candidates.add(t1.f_2(languageTag, display))
        }
        composer.R(-1633490746)
        val settings = third as VoiceSettings
        val settingsChanged = composer.h(settings)
        var onSelect = composer.H()
        // PreferenceSaver captures settings and fifth. It is rebuilt when settings changes or when
        // the value read back equals H.l_2.a.
        if (settingsChanged || onSelect === H.l_2.a) {
            onSelect = PreferenceSaver(settings, fifth as H.f0_2, 1)
            composer.a0(onSelect)
        }
        val onSelectBlock = onSelect as Function1<*, *>
        composer.p(false)
        LanguageDropdown("首选语言", active, candidates, selectedTag, "preferred-language", onSelectBlock, composer, 24582)
        return Unit
    }

    // Diagnostics setting row.
    private fun composeP3(
        listItem: s.c_2,
        composer: H.p_2,
        i: Int
    ): Any? {
        if ((i and 17) == 16 && composer.y()) {
            composer.M()
            return Unit
        }
        val settings = first as VoiceSettings
        val prefs: SharedPreferences = settings.voicePrefs
        // Reads diagnostics/enabled, falling back to diagnostics/full_text_logcat and then to
        // false. If only full_text_logcat is stored as true, the result is true; a stored
        // enabled=false wins regardless.
        val value2 = prefs.getBoolean(
            "diagnostics/enabled",
            prefs.getBoolean("diagnostics/full_text_logcat", false)
        )
        composer.R(-1746271574)
        val activity = second as Activity
        val changedAny = composer.h(activity) or composer.h(settings)
        var onToggle = composer.H()
        if (changedAny || onToggle === H.l_2.a) {
            onToggle = app.langid.SettingsActionHandler(activity, settings, fifth as H.f0_2, 4)
            composer.a0(onToggle)
        }
        val onToggleBlock = onToggle as Function1<*, *>
        composer.p(false)
        composer.R(5004770)
        val launcher = third as c.h_2
        val launcherChanged = composer.h(launcher)
        var onLaunch = composer.H()
        if (launcherChanged || onLaunch === H.l_2.a) {
            onLaunch = N1.LaunchAction(3, launcher)
            composer.a0(onLaunch)
        }
        val onLaunchBlock = onLaunch as G1.a_2<*>
        composer.p(false)
        composer.R(-1633490746)
        val activityChanged = composer.h(activity)
        val onResult = fourth as Function1<*, *>
        val actionChanged = activityChanged or composer.f(onResult)
        var onActivityAction = composer.H()
        if (actionChanged || onActivityAction === H.l_2.a) {
            onActivityAction = O1.ActivityAction(activity, 6, onResult)
            composer.a0(onActivityAction)
        }
        val onActivityActionBlock = onActivityAction as G1.a_2<*>
        composer.p(false)
        DiagnosticsSection(value2, onToggleBlock, onLaunchBlock, onActivityActionBlock, composer, 0)
        return Unit
    }
}
