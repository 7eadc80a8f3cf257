package app.pcm

import java.io.IOException
import tts.vocalizer.VocalizerApp
import tts.vocalizer.voice.VoiceEntry

/**
 * A confirmation of the settings screen; kind 1: a voice's pack is removed with its files on the
 * app's executor (the dialog closes at once), its message shown and the screen's voices refreshed.
 */
class VoiceAction(
    private val app: VocalizerApp,
    private val entry: VoiceEntry,
    private val dialog: H.b0_2,
    private val tracker: H.b0_2,
    private val kind: Int,
) : G1.a_2<Any?> {
    override fun a(): Any? {
        dialog.value = null
        app.requireExecutor().execute {
            val message = try {
                app.removeVoicePack(entry)
            } catch (e: IOException) {
                "移除失败：" + e.message
            }
            app.setRefreshMessage(message)
            app.notifyRefreshChanged()
        }
        return Unit
    }
}
