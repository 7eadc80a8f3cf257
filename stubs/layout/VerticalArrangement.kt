// Adapter: androidx.compose.foundation.layout.Arrangement.Vertical under an invented readable name.
package layout

interface VerticalArrangement : androidx.compose.foundation.layout.Arrangement.Vertical
