package voiceui

import app.tts.service.ActionLambda
import app.voice2.VoiceCatalogVoice

/**
 * The package-choice dialog's content: the voice's packages as a list ([ActionLambda] kind 5), each
 * row handing its package to [onDownload].
 */
class DownloadConfirmButton(private val voice: VoiceCatalogVoice, private val onDownload: Function1<Any?, Any?>) : G1.e_2<Any?, Any?, Any?> {
    override fun i(p1: Any?, p2: Any?): Any? {
        val composer = p1 as H.p_2
        if ((p2 as Number).toInt() and 3 == 2 && composer.y()) {
            composer.M()
        } else {
            helpers.Common.lazyColumn(T.m_2.a, null, null, layout.SpacedArrangement(8), null, null, false, ActionLambda(voice, 5, onDownload), composer, 0)
        }
        return Unit
    }
}
