// Adapter: androidx.compose.material3.Icon (painter) under a minified name, in its compiled form.
package E

import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter

object A0_2 {
    /**
     * Ignores changed, which the compiled library Icon reads to skip recomposition.
     */
    @JvmStatic fun a(painter: Painter, description: String?, modifier: Modifier?, tint: Long, composer: Composer, changed: Int, defaults: Int) =
        H.p_2.draw(composer) {
            Icon(
                painter, description,
                modifier = if (defaults and 4 != 0 || modifier == null) Modifier else modifier,
                tint = if (defaults and 8 != 0) LocalContentColor.current else Color(tint.toULong()),
            )
        }
}
