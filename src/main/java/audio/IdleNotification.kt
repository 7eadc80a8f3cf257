package audio

import android.app.Notification
import android.app.NotificationManager
import focus.FocusActionDispatcher
import tts.vocalizer.TtsService

/**
 * The idle stopper's hooks (SynthesisSession's cacheSink and stopHandler): a [busy] hook shows the
 * "active_synthesis" notification, the other removes it once no request has started for a while.
 */
class IdleNotification(private val service: TtsService, private val busy: Boolean) : FocusActionDispatcher {
    override fun dispatch() {
        val notifications = service.getSystemService(NotificationManager::class.java)
        if (!busy) {
            runCatching { notifications?.cancel(NOTIFICATION_ID) }
            return
        }
        val notification = Notification.Builder(service, TtsService.ACTIVE_SYNTHESIS_CHANNEL)
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentTitle("语音合成")
            .setContentText("Vocalizer TTS 正在合成语音")
            .setOngoing(true)
            .build()
        runCatching { notifications?.notify(NOTIFICATION_ID, notification) }
    }

    private companion object {
        const val NOTIFICATION_ID = 1
    }
}
