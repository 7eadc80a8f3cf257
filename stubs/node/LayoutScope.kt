// Adapter: androidx.compose.ui.layout.LayoutCoordinates under an invented readable name.
package node

import androidx.compose.ui.layout.LayoutCoordinates

interface LayoutScope : LayoutCoordinates
