package audio

/**
 * Posted on the main handler when a request ends. It runs the idle hook only when no newer
 * request started and none is running meanwhile.
 */
class IdleTimeout(@JvmField val stopper: IdleStopper, @JvmField val generation: Long) : Runnable {
    override fun run() {
        synchronized(stopper) {
            if (stopper.generation != generation || stopper.busy) return
            stopper.pending = null
            stopper.idleHook.run()
        }
    }
}
