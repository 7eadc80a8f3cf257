// Adapter: kotlin.jvm.functions.Function1 under an invented readable name (also the minified G1.c_2).
package app.functions

interface OneArgFunction : G1.c_2<Any?, Any?>
