/*
 * Wraps an HTTP connection so that it is disconnected at most once, either inline or on a daemon
 * thread that the caller does not wait for and that does not keep the JVM alive.
 */
package app.download

import java.net.HttpURLConnection
import java.util.concurrent.atomic.AtomicBoolean

internal class DownloadConnection(
    private val connection: HttpURLConnection,
    val thread: Thread?,
) {
    private val disconnected = AtomicBoolean()

    fun disconnect(onDaemon: Boolean) {
        if (!disconnected.compareAndSet(false, true)) return
        if (onDaemon) {
            val t = Thread({ connection.disconnect() }, "download-disconnect")
            t.isDaemon = true
            t.start()
        } else {
            connection.disconnect()
        }
    }
}
