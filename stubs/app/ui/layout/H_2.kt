// Adapter: androidx.compose.foundation.layout.PaddingValues (PaddingValuesImpl, in dp) under a minified name
// (in the folder of the project's layout copies).
package app.ui.layout

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.unit.Dp

class H_2(start: Float, top: Float, end: Float, bottom: Float) : PaddingValues by PaddingValues(Dp(start), Dp(top), Dp(end), Dp(bottom))
