package tts.vocalizer.voice

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.os.Looper
import android.os.Messenger
import app.voice2.ProbeMessageHandler
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * bound service answering probe requests over a [Messenger] whose handler
 * runs on the main looper.
 */
class VoiceProbeService : Service() {

    /** single-thread executor for probe work; shut down with the service. */
    val executor: ExecutorService = Executors.newSingleThreadExecutor()

    val messenger = Messenger(ProbeMessageHandler(this, Looper.getMainLooper(), 1))

    override fun onBind(intent: Intent?): IBinder = messenger.binder

    override fun onDestroy() {
        executor.shutdownNow()
        super.onDestroy()
    }
}
