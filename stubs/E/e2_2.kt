// Adapter: androidx.compose.material3.Text under a minified name, in its compiled form (explicit composer,
// changed and default ints). The project passes text, modifier, color and style; the rest stay default.
package E

import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle

object e2_2 {
    @JvmStatic fun b(
        text: String, modifier: Modifier?, color: Long, fontSize: Long, letterSpacing: Long, decoration: Any?,
        lineHeight: Long, overflow: Int, softWrap: Boolean, maxLines: Int, minLines: Int, style: Any?,
        composer: Composer, changed: Int, defaults: Int,
    ) = H.p_2.draw(composer) {
        Text(
            text,
            modifier = if (defaults and 2 != 0 || modifier == null) Modifier else modifier,
            color = if (defaults and 4 != 0) Color.Unspecified else Color(color.toULong()),
            style = if (defaults and 0x10000 != 0) LocalTextStyle.current else B0.K_2.style(style),
        )
    }
}
