// Adapter: androidx.compose.ui.graphics.colorspace.ColorSpace under a minified name.
package b0

import androidx.compose.ui.graphics.colorspace.ColorSpace

data class c_2(val space: ColorSpace)
