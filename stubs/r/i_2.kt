// Adapter: androidx.compose.foundation.layout.Arrangement.Horizontal under a minified name.
package r

typealias i_2 = androidx.compose.foundation.layout.Arrangement.Horizontal
