// Adapter: kotlin.jvm.functions.Function0 under an invented readable name (invoke is Function0's).
package callbacks

fun interface Action : Function0<Any?>
