// Adapter: androidx.compose.ui.text.TextStyle under a minified name.
package B0

import androidx.compose.ui.text.TextStyle

class K_2(@JvmField val style: TextStyle) {
    companion object {
        /** The library style behind [style] (an adapter or the style itself). */
        @JvmStatic fun style(style: Any?): TextStyle = if (style is K_2) style.style else style as? TextStyle ?: TextStyle.Default
    }
}
