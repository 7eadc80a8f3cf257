package callbacks

/** Runs a finished catalog download's [action] on the thread it is posted to. */
class DisconnectRunnable(private val kind: Int, private val action: () -> Any?) : Runnable {
    override fun run() {
        action()
    }
}
