// Adapter: androidx.compose.runtime.internal.ComposableLambdaImpl (key, block, tracked) under an invented
// readable name; the same adapter as P.a_2.
package composable

class ComposableContent(key: Int, block: Any?, tracked: Boolean) : P.a_2(key, block, tracked)
