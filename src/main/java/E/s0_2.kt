package E

import app.voice.ui.SpeechPreviewer

/** Kind 9: the settings screen's previewer disposed with the screen, its text-to-speech connection shut down. */
class s0_2(private val kind: Int, private val previewer: SpeechPreviewer) : H.G_2 {
    override fun a() {
        previewer.tts?.shutdown()
    }
}
