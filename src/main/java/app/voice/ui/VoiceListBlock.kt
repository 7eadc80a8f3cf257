/*
 * Draws three voice-list fragments chosen by kind. Kind 0 is a single text button whose
 * VoiceSyncTask acts on the voice entry; kind 1 is an import section with buttons that pick a
 * voice pack or a voice directory; any other kind is a column of two buttons. i casts the composer
 * and flags and dispatches to the matching method. The meaning and type of first, second and extra
 * depend on kind, while state is captured by the callbacks of all three. Callbacks are cached
 * through composer.H() and composer.a0() and rebuilt when a tracked input changes.
 */
package app.voice.ui

import androidx.compose.runtime.MutableState
import app.pcm.VoiceSyncTask
import E.e2_2


import tts.vocalizer.VocalizerApp
import tts.vocalizer.voice.VoiceEntry

/**
 * extra holds a MutableState for kind 0, an H.V0_2 whose value is an EngineUiState for kind 1, and
 * a String label for kind 2. Any other type fails at its cast.
 */
class VoiceListBlock(
    @JvmField val state: MutableState<Any?>,
    @JvmField val first: Any?,
    @JvmField val second: Any?,
    @JvmField val extra: Any?,
    @JvmField val kind: Int
) : G1.e_2<Any?, Any?, Any?> {
    /**
     * Builds the kind 0 block: sourcePath becomes state, app becomes first, entry becomes second
     * and tracker becomes extra.
     */
    constructor(
        app: VocalizerApp,
        entry: VoiceEntry,
        sourcePath: MutableState<Any?>,
        tracker: MutableState<Any?>
    ) : this(sourcePath, app, entry, tracker, 0)

    override fun i(any: Any?, any2: Any?): Any? {
        return when (kind) {
            0 -> composeP0(any as H.p_2, (any2 as Number).toInt())
            1 -> composeP1(any as H.p_2, (any2 as Number).toInt())
            else -> composeP2(any as H.p_2, (any2 as Number).toInt())
        }
    }

    // Single text button acting on the voice entry.
    private fun composeP0(
        composer: H.p_2,
        i: Int
    ): Any? {
        // Skip check on the low two bits: flags of 2 or 6 both mask to 2, so composer.y() decides
        // whether to call composer.M() and return. Flags of 3 mask to 3 and always draw.
        if (i and 3 == 2 && composer.y()) {
            composer.M()
            return Unit
        }
        composer.R(-1224400529)
        val app = first as VocalizerApp
        val appChanged = composer.h(app)
        val entry = second as VoiceEntry
        val entryChanged = appChanged or composer.f(entry)
        // The action is rebuilt when any of app, entry, state or tracker changed, since
        // VoiceSyncTask captures all four.
        val stateChanged = entryChanged or composer.f(state)
        val tracker = extra as MutableState<Any?>
        val changedAny = stateChanged or composer.f(tracker)
        var onClick = composer.H()
        if (changedAny || onClick === H.l_2.a) {
            val action = VoiceSyncTask(app, entry, state, tracker, 1)
            composer.a0(action)
            onClick = action
        }
        val onClickBlock = onClick as G1.a_2<*>
        composer.p(false)
        E.k1_2.f(onClickBlock, null, false, null, null, null, ComposableSingletons.lambda7, composer, 805306368, 510)
        return Unit
    }

    // Import section: pick a voice pack or a voice directory.
    private fun composeP1(
        composer: H.p_2,
        i: Int
    ): Any? {
        if (i and 3 == 2 && composer.y()) {
            composer.M()
            return Unit
        }
        val measurePolicy = r.r_2.a(r.h_2(12f), T.b_2.p, composer, 6)
        val keyHash = composer.P_3
        val localMap = composer.m()
        val materialized = T.a_2.c(composer, T.m_2.a)
        val factory = s0.i_2.b
        composer.U()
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
        val importState = extra as H.V0_2
        // Each pick button is enabled only while EngineUiState.refreshing is false. The value is
        // read again before the second button.
        val enabled = !(importState.value as EngineUiState).refreshing
        composer.R(-1633490746)
        val stateChanged = composer.f(state)
        val packLauncher = first as c.h_2
        val packChanged = stateChanged or composer.h(packLauncher)
        var onPickPack = composer.H()
        if (packChanged || onPickPack === H.l_2.a) {
            // The last argument of LaunchPicker tells the pack launcher (0) from the directory
            // launcher (1); both capture the same state.
            onPickPack = LaunchPicker(packLauncher, state, 0)
            composer.a0(onPickPack)
        }
        val onPickPackBlock = onPickPack as G1.a_2<*>
        composer.p(false)
        ActionButton("选择语音包", enabled, onPickPackBlock, composer, 6)
        val enabled2 = !(importState.value as EngineUiState).refreshing
        composer.R(-1633490746)
        val stateChanged2 = composer.f(state)
        val dirLauncher = second as c.h_2
        val dirChanged = stateChanged2 or composer.h(dirLauncher)
        var onPickDir = composer.H()
        if (dirChanged || onPickDir === H.l_2.a) {
            onPickDir = LaunchPicker(dirLauncher, state, 1)
            composer.a0(onPickDir)
        }
        val onPickDirBlock = onPickDir as G1.a_2<*>
        composer.p(false)
        ActionButton("选择语音目录", enabled2, onPickDirBlock, composer, 6)
        // Help text: the directory is scanned recursively, its voices are copied into the voice
        // storage directory and registered, and the source directory is left in place.
        e2_2.b("递归扫描目录中的语音，复制到语音存储目录并注册；原目录保留。", null, 0L, 0L, 0L, null, 0L, 0, false, 0, 0, null, composer, 6, 131070)
        composer.p(true)
        return Unit
    }

    // Two dialog buttons, each also updating the shared state.
    private fun composeP2(
        composer: H.p_2,
        i: Int
    ): Any? {
        if (i and 3 == 2 && composer.y()) {
            composer.M()
            return Unit
        }
        val measurePolicy = r.r_2.a(r.h_2(12f), T.b_2.p, composer, 6)
        val keyHash = composer.P_3
        val localMap = composer.m()
        val materialized = T.a_2.c(composer, T.m_2.a)
        val factory = s0.i_2.b
        composer.U()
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
        composer.R(-1633490746)
        val stateChanged = composer.f(state)
        val onFirst = first as G1.a_2<*>
        val firstChanged = stateChanged or composer.f(onFirst)
        var firstClick = composer.H()
        if (firstChanged || firstClick === H.l_2.a) {
            // Each button wraps its callback in ResetAction together with state, using mode 0 for
            // first and 1 for second. Each one is rebuilt when state or its own callback changes.
            firstClick = ResetAction(onFirst, state, 0)
            composer.a0(firstClick)
        }
        val firstClickBlock = firstClick as G1.a_2<*>
        composer.p(false)
        val fill = androidx.compose.foundation.layout.c_2.a
        // The same 48f value is passed to both button modifiers.
        val minHeight = 48f
        E.k1_2.f(
            firstClickBlock, androidx.compose.foundation.layout.c_2.d(fill, minHeight, 0.0f, 2), false, null, null,
            null, ComposableSingletons.lambda53, composer, 805306416, 508
        )
        composer.R(-1633490746)
        val stateChanged2 = composer.f(state)
        val onSecond = second as G1.a_2<*>
        val secondChanged = stateChanged2 or composer.f(onSecond)
        var secondClick = composer.H()
        if (secondChanged || secondClick === H.l_2.a) {
            secondClick = ResetAction(onSecond, state, 1)
            composer.a0(secondClick)
        }
        val secondClickBlock = secondClick as G1.a_2<*>
        composer.p(false)
        // The label of the second button is built from extra, which must be a String for this
        // kind.
        E.k1_2.f(
            secondClickBlock, androidx.compose.foundation.layout.c_2.d(fill, minHeight, 0.0f, 2), false, null, null,
            null, P.f_2.b(-139256692, LabelButtonComposable(extra as String, 2), composer), composer, 805306416, 508
        )
        composer.p(true)
        return Unit
    }
}
