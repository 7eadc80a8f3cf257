// Adapter: androidx.compose.runtime.saveable.SaverScope under a minified name.
package Q

typealias b_2 = androidx.compose.runtime.saveable.SaverScope
