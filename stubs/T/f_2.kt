// Adapter: androidx.compose.ui.Alignment.Vertical under a minified name.
package T

typealias f_2 = androidx.compose.ui.Alignment.Vertical
