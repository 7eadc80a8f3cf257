/*
 * Provides three composable bodies for settings screens, chosen by kind, and reads first, second
 * and third differently for each kind. Kind 0 emits a layout node with a version-and-size line
 * built from two strings and a download line built from a VoiceCatalogVoice. Kind 1 reads the
 * UserDictionaryDraft held in the state passed as third and shows a language SelectionGroup whose
 * reset and change callbacks are remembered in the composer. Any other kind emits a node with a
 * file-access notice and a button whose click runs a VoiceTask built from two c.h_2 launchers and
 * an Activity. Every kind first checks the flags and may only call M().
 */
package app.voice.ui

import androidx.compose.runtime.MutableState
import app.pcm.VoiceTask
import android.app.Activity
import app.voice2.VoiceCatalogVoice
import tts.vocalizer.support.AppUtils

class SettingsScreenContent(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val kind: Int
) : G1.f_2<Any?, Any?, Any?, Any?> {

    override fun h(p0: Any?, p1: Any?, p2: Any?): Any {
        when (kind) {
            0 -> {
                val content = p1 as H.p_2
                val flags = (p2 as Number).toInt()

                // When flags masked with 0x11 equal 16 and content.y() returns true, the body is
                // skipped; any other flag value draws it.
                if (((flags and 0x11) == 16) && content.y()) {
                    content.M()
                } else {
                    val modifier = androidx.compose.foundation.layout.b_2.e(
                        androidx.compose.foundation.layout.c_2.a,
                        12f
                    )
                    val measurePolicy = r.r_2.a(r.h_2(6f), T.b_2.p, content, 6)
                    val hash = content.P_3
                    val localMap = content.m()
                    val materialized = T.a_2.c(content, modifier)
                    val factory = s0.i_2.b
                    // Create the node while inserting, otherwise reuse the existing one.
                    content.U()
                    if (content.O) {
                        content.l(factory)
                    } else {
                        content.d0()
                    }
                    H.d_2.S(s0.i_2.e, content, measurePolicy)
                    H.d_2.S(s0.i_2.d, content, localMap)
                    val setHash = s0.i_2.f
                    if (content.O || content.H() != hash) {
                        A.e_2.o(hash, content, hash, setHash)
                    }
                    H.d_2.S(s0.i_2.c, content, materialized)
                    // In kind 0, first and second must be Strings; they are cast directly, so any
                    // other value throws a cast exception.
                    E.e2_2.b(
                        "版本：" + (first as String) + " · 大小：" + (second as String),
                        null,
                        0L,
                        0L,
                        0L,
                        null,
                        0L,
                        0,
                        false,
                        0,
                        0,
                        null,
                        content,
                        0,
                        131070
                    )
                    // Unlike the first text, this call passes values read through
                    // content.k(E.W_2.a) and content.k(E.o2_2.a) as arguments and uses the mask
                    // 65530 instead of 131070.
                    E.e2_2.b(
                        "下载" + formatSize(third as VoiceCatalogVoice),
                        null,
                        (content.k(E.W_2.a) as E.U_2).a,
                        0L,
                        0L,
                        null,
                        0L,
                        0,
                        false,
                        0,
                        0,
                        (content.k(E.o2_2.a) as E.n2_2).m,
                        content,
                        0,
                        65530
                    )
                    // content.p(true) closes the node opened by content.U(), so it must stay after
                    // both texts.
                    content.p(true)
                }
            }
            1 -> {
                val mapIn = p1 as H.p_2
                val flags = (p2 as Number).toInt()

                if (((flags and 0x11) == 16) && mapIn.y()) {
                    mapIn.M()
                } else {
                    // third must hold a MutableState whose value is a UserDictionaryDraft. The
                    // draft is read on each call, so the group shows the latest copy written by
                    // VoiceSelectionHandler.
                    val supported2 = third as MutableState<Any?>
                    val value = supported2.value as UserDictionaryDraft

                    mapIn.R(5004770)
                    val rememberedValue = mapIn.H()
                    var result = rememberedValue
                    // This callback has no key. It is built only while mapIn.H() returns H.l_2.a,
                    // so it keeps the first state object it captured even if a later call passes a
                    // different one.
                    if (rememberedValue === H.l_2.a) {
                        result = ResetStateAction(supported2, 15)
                        mapIn.a0(result)
                    }
                    val closure = result as G1.a_2<*>
                    mapIn.p(false)

                    mapIn.R(-1633490746)
                    val supported2Collection = second as List<*>
                    // Only the voice list is a key here. A new list rebuilds the handler, but an
                    // unchanged list keeps the handler built earlier along with the state object
                    // it captured.
                    val changed = mapIn.h(supported2Collection)
                    var rememberedValueState = mapIn.H()
                    if (changed || rememberedValueState === H.l_2.a) {
                        rememberedValueState = VoiceSelectionHandler(supported2Collection, supported2, 1)
                        mapIn.a0(rememberedValueState)
                    }
                    val changedState = rememberedValueState as Function1<Any?, Any?>
                    mapIn.p(false)

                    // The group receives the option list from first, the draft's allLanguages flag
                    // and language set, the remembered reset closure and the kind 1
                    // VoiceSelectionHandler, which writes back a new draft on each change.
                    AppUtils.SelectionGroup(
                        "语言",
                        first as List<*>,
                        value.allLanguages,
                        value.languages,
                        closure,
                        changedState,
                        mapIn,
                        0x6006
                    )
                }
            }
            else -> {
                val mapIn = p1 as H.p_2
                val flags = (p2 as Number).toInt()

                if (((flags and 0x11) == 16) && mapIn.y()) {
                    mapIn.M()
                } else {
                    val modifier = T.m_2.a
                    val measurePolicy = r.r_2.a(r.k_2.c, T.b_2.p, mapIn, 0)
                    val hash = mapIn.P_3
                    val localMap = mapIn.m()
                    val materialized = T.a_2.c(mapIn, modifier)
                    val factory = s0.i_2.b
                    // Create the node while inserting, otherwise reuse the existing one.
                    mapIn.U()
                    if (mapIn.O) {
                        mapIn.l(factory)
                    } else {
                        mapIn.d0()
                    }
                    H.d_2.S(s0.i_2.e, mapIn, measurePolicy)
                    H.d_2.S(s0.i_2.d, mapIn, localMap)
                    val setHash = s0.i_2.f
                    if (mapIn.O || mapIn.H() != hash) {
                        A.e_2.o(hash, mapIn, hash, setHash)
                    }
                    H.d_2.S(s0.i_2.c, mapIn, materialized)
                    E.e2_2.b(
                        "扫描手机上的语音目录需要文件访问权限。ZIP 导入可直接使用。",
                        null,
                        0L,
                        0L,
                        0L,
                        null,
                        0L,
                        0,
                        false,
                        0,
                        0,
                        null,
                        mapIn,
                        6,
                        131070
                    )
                    // Kotlin's or evaluates every mapIn.h call, so all three keys are checked on
                    // each pass instead of stopping at the first change.
                    mapIn.R(-1746271574)
                    val firstLauncher = first as c.h_2
                    val changedFirst = mapIn.h(firstLauncher)
                    val activity = second as Activity
                    val changedActivity = changedFirst or mapIn.h(activity)
                    val secondLauncher = third as c.h_2
                    val changed = changedActivity or mapIn.h(secondLauncher)
                    var onClick = mapIn.H()
                    // The VoiceTask is rebuilt when either launcher or the activity changes, or
                    // when mapIn.H() still returns H.l_2.a.
                    if (changed || onClick === H.l_2.a) {
                        onClick = VoiceTask(firstLauncher, activity, secondLauncher, 5)
                        mapIn.a0(onClick)
                    }
                    val clickHandler = onClick as Function0<*>
                    mapIn.p(false)
                    E.k1_2.e(
                        clickHandler,
                        null,
                        false,
                        null,
                        null,
                        null,
                        null,
                        ComposableSingletons.lambda31,
                        mapIn,
                        805306368,
                        510
                    )
                    // Closes the node opened by mapIn.U() once both the notice text and the button
                    // have been emitted.
                    mapIn.p(true)
                }
            }
        }
        return Unit
    }
}
