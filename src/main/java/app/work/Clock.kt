package app.work

/** One piece of work that a [app.download.CancellationToken] runs on the calling thread. */
fun interface Clock<T> {
    fun run(): T
}
