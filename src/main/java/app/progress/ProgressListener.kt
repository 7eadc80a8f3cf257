package app.progress

/** Told the bytes received so far of [total]; [done] once the file is complete. */
fun interface ProgressListener {
    fun report(bytes: Long, total: Long, done: Boolean)
}
