package app.voice2

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import java.io.File
import java.util.concurrent.CountDownLatch

/**
 * Service connection for one probe request: sends the pack path and bridge to the bound
 * service and releases [latch] once a reply arrives or the connection is lost.
 */
class ProbeConnection(
  val pack: File,
  val bridge: String?
) : ServiceConnection {
  val latch: CountDownLatch = CountDownLatch(1)
  /**
   * Replies are handled on the main looper. A thread blocking on latch therefore must not be the
   * main thread, or message 3 can never arrive.
   */
  val messenger: Messenger = Messenger(ProbeMessageHandler(this, Looper.getMainLooper(), 0))

  /**
   * Volatile because these fields are written on the main thread and read by the waiting thread.
   */
  @Volatile
  var pid: Int = 0

  @Volatile
  var data: Bundle? = null

  @Volatile
  var closed = false

  override fun onServiceConnected(name: ComponentName, service: IBinder) {
    if (closed) return
    val msg = Message.obtain(null, 1)
    msg.data = Bundle().apply {
      putString("path", pack.absolutePath)
      putString("bridge", bridge)
    }
    msg.replyTo = messenger
    try {
      Messenger(service).send(msg)
    } catch (e: RemoteException) {
      // A failed send releases the latch with data still null, so the waiter does not block for a
      // reply that cannot come.
      latch.countDown()
    }
  }

  override fun onServiceDisconnected(name: ComponentName) {
    // Each failure callback releases the latch with data left null. Extra countDown calls once it
    // reaches zero have no effect.
    latch.countDown()
  }

  override fun onNullBinding(name: ComponentName) {
    latch.countDown()
  }

  override fun onBindingDied(name: ComponentName) {
    latch.countDown()
  }
}
