// Adapter: the composite key hash setter type (ComposeUiNode.(Int) -> Unit) under a minified name.
package s0

typealias h_2 = (Any, Int) -> Unit
