// Adapter: Compose's Rect(Offset, Size) from packed values and the Android typeface style that
// Compose derives from a font weight and style, under the names lang.util.LanguageUtils uses.
package ui

import android.graphics.Typeface
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.text.font.FontWeight

object SourceUtils {
    private fun high(packed: Long) = Float.fromBits((packed ushr 32).toInt())
    private fun low(packed: Long) = Float.fromBits(packed.toInt())

    fun createSource(offset: Long, size: Long): Rect =
        Rect(Offset(high(offset), low(offset)), Size(high(size), low(size)))

    fun typefaceStyle(weight: FontWeight, style: Int): Int {
        val bold = weight >= FontWeight.W600
        val italic = style == 1
        return when {
            bold && italic -> Typeface.BOLD_ITALIC
            bold -> Typeface.BOLD
            italic -> Typeface.ITALIC
            else -> Typeface.NORMAL
        }
    }
}
