/*
 * Lets one worker thread run a Clock that another thread can cancel, and tracks the HTTP
 * connections opened during the run. execute moves the state from idle to running and back,
 * download registers connections only while the state is running, and cancel interrupts the worker
 * and connection threads, then disconnects each registered connection.
 */
package app.download

import app.work.Clock
import java.net.HttpURLConnection
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger

class CancellationToken {
    /**
     * Nothing resets CANCELLED, so once cancelled the token refuses every later execute and
     * download.
     */
    private val state = AtomicInteger(IDLE)
    private val lock = Any()
    private var worker: Thread? = null
    private val connections = HashSet<DownloadConnection>()

    fun cancel() {
        // An idle token is still marked cancelled here, but only a running one has threads or
        // connections to stop, so after complete() this returns early without interrupting
        // anything.
        if (state.getAndSet(CANCELLED) != RUNNING) return

        val targetWorker: Thread?
        val targetConnections: List<DownloadConnection>
        synchronized(lock) {
            // The calling thread is skipped so that a cancel made from inside the work does not
            // interrupt itself.
            targetWorker = worker?.let { if (it === Thread.currentThread()) null else it }
            targetConnections = connections.toList()
            targetWorker?.interrupt()
            targetConnections.forEach { connection ->
                connection.thread?.let { thread ->
                    if (thread !== Thread.currentThread()) thread.interrupt()
                }
            }
        }
        // Disconnecting starts only after the lock is released, and disconnect(true) hands the
        // work to a daemon thread, so cancel does not wait on it.
        targetConnections.forEach { connection ->
            connection.disconnect(true)
        }
    }

    fun throwIfCancelled() {
        if (isCancelled() || Thread.currentThread().isInterrupted) {
            throw CancellationException("下载已取消")
        }
    }

    fun disconnectAll() {
        val targetConnections = synchronized(lock) { connections.toList() }
        targetConnections.forEach { connection ->
            connection.disconnect(true)
        }
    }

    fun isCancelled(): Boolean = state.get() == CANCELLED

    fun <T> execute(clock: Clock<T>): T {
        synchronized(lock) {
            if (worker != null) {
                throw IllegalStateException("Cancellation token already has an active worker")
            }
            throwIfCancelled()
            if (!state.compareAndSet(IDLE, RUNNING)) {
                throw CancellationException()
            }
            worker = Thread.currentThread()
        }
        try {
            throwIfCancelled()
            return clock.run()
        } finally {
            synchronized(lock) {
                worker = null
                state.compareAndSet(RUNNING, IDLE)
            }
        }
    }

    fun complete() {
        throwIfCancelled()
        if (!state.compareAndSet(RUNNING, IDLE)) {
            throw CancellationException()
        }
    }

    internal fun download(connection: HttpURLConnection, task: DownloadTask) {
        val active = DownloadConnection(connection, Thread.currentThread())
        var registered = false
        try {
            synchronized(lock) {
                // The state is checked under the same lock that cancel uses for its snapshot, so a
                // connection registered here is either in cancel's snapshot or refused.
                if (state.get() != RUNNING) throw CancellationException()
                registered = connections.add(active)
            }
            if (!registered) throw CancellationException()
            throwIfCancelled()
            task.run()
        } finally {
            synchronized(lock) {
                if (registered) connections.remove(active)
            }
            active.disconnect(isCancelled() || Thread.currentThread().isInterrupted)
        }
    }

    private companion object {
        const val IDLE = 0
        const val RUNNING = 1
        const val CANCELLED = 2
    }
}
