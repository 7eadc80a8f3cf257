// Adapter: kotlin.jvm.functions.Function0 under a minified name (invoke is a()).
package G1

fun interface a_2<R> : Function0<R> {
    fun a(): R

    override fun invoke(): R = a()
}
