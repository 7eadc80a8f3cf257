/*
 * Supplies the current System.nanoTime reading, boxed as Any, each call.
 */
package app.download

object NanoTimeFunction : () -> Any {
    override fun invoke(): Any = System.nanoTime()
}
