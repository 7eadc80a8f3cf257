// Adapter: kotlin.jvm.functions.Function0 under an invented readable name (invoke is get(); also the
// minified G1.a_2).
package functions

fun interface Clock : G1.a_2<Any?> {
    fun get(): Any?

    override fun a(): Any? = get()
}
