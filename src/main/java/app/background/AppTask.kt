package app.background

import app.pcm.DiagnosticLog
import java.io.IOException
import tts.vocalizer.VocalizerApp
import tts.vocalizer.voice.VoiceEntry

/**
 * Kind 2 (queued by VoiceSyncTask after beginRefresh): removes [entry]'s voice pack on the app's
 * executor, shows the outcome and ends the refresh.
 */
class AppTask(private val app: VocalizerApp, private val kind: Int, private val entry: VoiceEntry) : Runnable {
    override fun run() {
        try {
            app.setRefreshMessage(app.removeVoicePack(entry))
        } catch (error: IOException) {
            DiagnosticLog.logEvent("framework.voice_remove_failed", "voice=${entry.id}", error)
            app.setRefreshMessage("移除失败：" + error.message)
        } finally {
            app.endRefresh()
        }
    }
}
