// Adapter: androidx.compose.runtime.CompositionLocalMap under a minified name.
package H

typealias m0_2 = androidx.compose.runtime.CompositionLocalMap
