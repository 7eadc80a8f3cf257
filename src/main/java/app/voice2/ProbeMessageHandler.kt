package app.voice2

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.RemoteException
import android.util.Log
import tts.vocalizer.voice.VoiceProbeService

/**
 * Handles probe messages. With [kind] 0 it collects the replies for a [ProbeConnection];
 * otherwise it serves probe requests on behalf of a [VoiceProbeService].
 */
class ProbeMessageHandler(
  val target: Any,
  looper: Looper,
  val kind: Int
) : Handler(looper) {
  override fun handleMessage(message: Message) {
    when (kind) {
      0 -> {
        val connection = target as ProbeConnection
        // Replies that arrive after the connection is closed are ignored.
        if (!connection.closed) {
          when (message.what) {
            // Message 2 carries the serving pid. Message 3 carries the result and releases the
            // waiter.
            2 -> connection.pid = message.data.getInt("pid")
            3 -> {
              connection.data = message.data
              connection.latch.countDown()
            }
          }
        }
      }
      else -> {
        // Requests without replyTo are dropped, because there is nowhere to answer.
        if (message.what == 1 && message.replyTo != null) {
          val data = message.data
          val replyTo = message.replyTo
          // Tell the client which process serves the probe before doing the work.
          val reply = Bundle()
          reply.putInt("pid", android.os.Process.myPid())
          try {
            val pidMessage = Message.obtain(null, 2)
            pidMessage.data = reply
            replyTo.send(pidMessage)
          } catch (e: RemoteException) {
            // A failed pid reply does not stop the probe from running.
            Log.w("Vocalizer", "Probe client disconnected", e)
          }
          val service = target as VoiceProbeService
          // The probe runs on the service executor, which keeps this looper free for further
          // messages.
          service.executor.execute { service.runProbe(data, replyTo) }
        }
      }
    }
  }
}
