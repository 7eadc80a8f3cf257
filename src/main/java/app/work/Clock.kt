package app.work

/**
 * One piece of work that a [app.download.CancellationToken] runs on the calling thread; a Function0
 * (G1.a_2) whose invoke is [run], as the screen's actions that take it for a click or an
 * accessibility action call it.
 */
fun interface Clock<T> : G1.a_2<T> {
    fun run(): T

    override fun a(): T = run()
}
