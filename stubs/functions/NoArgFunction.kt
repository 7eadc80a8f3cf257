// Adapter: kotlin.jvm.functions.Function0 under an invented readable name (also the minified G1.a_2).
package functions

fun interface NoArgFunction : G1.a_2<Any?>
