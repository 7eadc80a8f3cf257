// Adapter: Compose's GenericFontFamily and FontWeight (with its NORMAL weight), and the one-method
// key filter interface, under the names lang.util.LanguageUtils uses.
package lang.util

import androidx.compose.ui.text.font.GenericFontFamily

typealias FontFamilyName = GenericFontFamily
typealias FontWeight = androidx.compose.ui.text.font.FontWeight

val androidx.compose.ui.text.font.FontWeight.Companion.NORMAL: FontWeight get() = FontWeight.Normal

interface PhraseCache {
    fun accepts(key: CharSequence?): Boolean
}
