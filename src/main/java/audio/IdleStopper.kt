package audio

import android.app.Notification
import android.app.NotificationManager
import app.tts.service.ServiceHolder
import tts.vocalizer.TtsService

/**
 * Marks the service busy while a request runs. busyHook shows the "active_synthesis" notification,
 * idleHook removes it once no request has started for a while. generation, busy and pending are
 * read and changed only while holding this object's lock.
 */
class IdleStopper(@JvmField val host: ServiceHolder) {
    @JvmField var generation = 0L
    @JvmField var busy = false
    @JvmField var pending: ServiceHolder? = null

    private val notifications: NotificationManager?
        get() = host.service.getSystemService(NotificationManager::class.java)

    @JvmField
    val busyHook = Runnable {
        val service = host.service
        val notification = Notification.Builder(service, TtsService.ACTIVE_SYNTHESIS_CHANNEL)
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentTitle("语音合成")
            .setContentText("Vocalizer TTS 正在合成语音")
            .setOngoing(true)
            .build()
        runCatching { notifications?.notify(NOTIFICATION_ID, notification) }
    }

    @JvmField
    val idleHook = Runnable { runCatching { notifications?.cancel(NOTIFICATION_ID) } }

    private companion object {
        const val NOTIFICATION_ID = 1
    }
}
