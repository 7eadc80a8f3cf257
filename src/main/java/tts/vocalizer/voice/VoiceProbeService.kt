package tts.vocalizer.voice

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import android.os.Messenger
import app.voice2.ProbeMessageHandler
import app.worker.WorkerTask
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

    /** Probes the pack named in [data] with its bridge, on [executor], and replies to [replyTo]. */
    fun runProbe(data: Bundle, replyTo: Messenger) = WorkerTask(this, data, replyTo, 3).run()

    override fun onDestroy() {
        executor.shutdownNow()
        super.onDestroy()
    }
}
