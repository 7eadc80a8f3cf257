// Adapter: androidx.compose.foundation.interaction.InteractionSource under a minified name.
package q

typealias j_2 = androidx.compose.foundation.interaction.InteractionSource
