// Adapter: androidx.compose.ui.unit.IntRect under a minified name.
package N0

typealias i_2 = androidx.compose.ui.unit.IntRect
