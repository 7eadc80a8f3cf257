// Adapter: androidx.compose.foundation.layout.ColumnScope under a minified name.
package r

typealias t_2 = androidx.compose.foundation.layout.ColumnScope
