/*
 * Gathers many small one-argument callbacks behind a single function type, dispatched on a kind
 * number. They cover voice catalog key extractors, field readers over pairs that carry
 * VoiceSemanticsData, semantics setters, string formatters and a Button factory. Callers must pass
 * the argument type that the chosen kind casts to, or a ClassCastException is thrown. Unknown
 * kinds return Unit.
 */
package app.voice.ui

import android.content.Context
import android.widget.Button
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import app.voice2.VoiceCatalogVoice
import tts.vocalizer.voice.VoiceEntry
import java.util.Locale

/** Small callbacks shared by the settings screen; [kind] selects which one runs. */
internal class SettingsCallbacks(private val kind: Int) : Function1<Any?, Any?> {
    override fun invoke(value: Any?): Any? = when (kind) {
        // A blank normalizedName falls back to name before the suffix is stripped and the key is
        // normalized.
        0 -> (value as VoiceCatalogVoice).let { voice -> normalizeKey(stripMultiLinguaSuffix(voice.normalizedName.ifBlank { voice.name })) }
        1 -> (value as VoiceCatalogVoice).let { voice -> voiceTierRank(qualityLabel(voice.qualityId), voice.qualityId, null) }
        // Multilingual voices map to 1 and all others to 0, which gives an integer sort key.
        2 -> (value as VoiceCatalogVoice).let { voice -> if (voice.multilanguage) 1 else 0 }
        3 -> (value as VoiceCatalogVoice).locale.lowercase(Locale.ROOT)
        4 -> (value as VoiceCatalogVoice).id.lowercase(Locale.ROOT)
        // Kinds 5 to 10 each read one field of the VoiceSemanticsData held in the pair's second
        // slot; the first slot is ignored.
        5 -> ((value as Pair<*, *>).second as VoiceSemanticsData).label
        6 -> ((value as Pair<*, *>).second as VoiceSemanticsData).description
        7 -> ((value as Pair<*, *>).second as VoiceSemanticsData).hint
        8 -> ((value as Pair<*, *>).second as VoiceSemanticsData).tooltip
        9 -> ((value as Pair<*, *>).second as VoiceSemanticsData).contentDesc
        10 -> ((value as Pair<*, *>).second as VoiceSemanticsData).stateText
        11 -> {
            z0.t_2.d(value as SemanticsPropertyReceiver)
            Unit
        }
        // Formats a percentage, so 75 becomes "75%".
        12 -> "${(value as Int)}%"
        13 -> Unit
        14 -> Unit
        15 -> {
            z0.r_2.j.a(value as SemanticsPropertyReceiver, z0.f_2())
            Unit
        }
        16 -> Unit
        17 -> {
            z0.t_2.d(value as SemanticsPropertyReceiver)
            Unit
        }
        18 -> {
            z0.t_2.d(value as SemanticsPropertyReceiver)
            Unit
        }
        19 -> (value as VoiceEntry).id
        20 -> (value as VoiceCatalogVoice).id
        // Joins the installed voice ids with "|", so ids a and b give "installed:a|b" and an empty
        // list gives "installed:".
        21 -> "installed:" + (value as List<*>).joinToString("|") { (it as VoiceEntry).id }
        22 -> "downloadable:" + (value as List<*>).joinToString("|") { (it as VoiceCatalogVoice).id }
        23 -> "language:" + (value as String)
        24 -> value as String
        // This is the only kind that returns a View. GeneralSettingsItem uses it as its
        // AndroidView factory.
        25 -> Button(value as Context).also {
            it.text = "常规设置"
            it.tag = "general-settings-entry"
            it.isFocusable = true
            it.importantForAccessibility = 1
        }
        26 -> {
            z0.t_2.d(value as SemanticsPropertyReceiver)
            Unit
        }
        27 -> {
            // Kinds 27 and 28 pass the texts "减1" (minus one) and "加1" (plus one) to z0.t_2.f
            // along with the receiver.
            z0.t_2.f(value as SemanticsPropertyReceiver, "减1")
            Unit
        }
        28 -> {
            z0.t_2.f(value as SemanticsPropertyReceiver, "加1")
            Unit
        }
        else -> Unit
    }
}
