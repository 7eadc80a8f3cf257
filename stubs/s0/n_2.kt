// Adapter: the layout node factory type (() -> ComposeUiNode) under a minified name.
package s0

typealias n_2 = () -> Any
