// Adapter: kotlin.jvm.functions.Function0 (the onActionModeDestroy callback) under an invented readable name
// (serializable, as Kotlin's lambdas are).
package node

fun interface ViewOwner : G1.a_2<Any?>, java.io.Serializable
