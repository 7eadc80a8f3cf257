package voiceui

import app.voice.DownloadConfirmDialog
import app.voice.PackageRow
import app.voice2.VoiceCatalogPackage
import app.voice2.VoiceCatalogVoice

/**
 * The restart blocks of the package-choice dialog's composables, by kind: 0 the dialog
 * ([DownloadConfirmDialog]: the voice, its download callback and its dismissal), 1 one package's
 * row ([PackageRow]: the voice, the package and its click).
 */
class VoiceDialogRestart(
    private val voice: VoiceCatalogVoice,
    private val second: Any?,
    private val third: Any?,
    private val changed: Int,
    private val kind: Int,
) : G1.e_2<Any?, Any?, Any?> {
    @Suppress("UNCHECKED_CAST")
    override fun i(p1: Any?, p2: Any?): Any? {
        val composer = p1 as H.p_2
        val flags = H.d_2.V(changed or 1)
        if (kind == 0) {
            DownloadConfirmDialog(voice, second as Function1<Any?, Any?>, third as G1.a_2<*>, composer, flags)
        } else {
            PackageRow(voice, second as VoiceCatalogPackage, third as G1.a_2<*>, composer, flags)
        }
        return Unit
    }
}
