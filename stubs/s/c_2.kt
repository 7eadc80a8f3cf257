// Adapter: androidx.compose.foundation.lazy.LazyItemScope under a minified name.
package s

typealias c_2 = androidx.compose.foundation.lazy.LazyItemScope
