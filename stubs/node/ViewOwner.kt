// Adapter: kotlin.jvm.functions.Function0 (the onActionModeDestroy callback) under an invented readable name.
package node

fun interface ViewOwner : G1.a_2<Any?>
