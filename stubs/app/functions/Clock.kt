// Adapter: kotlin.jvm.functions.Function0 under an invented readable name (invoke is run()); it is also
// the minified-named G1.a_2, so the project's casts between the two hold.
package app.functions

fun interface Clock : G1.a_2<Any?> {
    fun run(): Any?

    override fun a(): Any? = run()
}
