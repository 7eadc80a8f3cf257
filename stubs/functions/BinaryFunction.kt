// Adapter: kotlin.jvm.functions.Function2 under an invented readable name (also the minified G1.e_2, whose
// i() is invoke here).
package functions

interface BinaryFunction : G1.e_2<Any?, Any?, Any?> {
    override fun i(p1: Any?, p2: Any?): Any? = invoke(p1, p2)
}
