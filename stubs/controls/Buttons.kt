// Adapter: material3's IconButton and TextButton under invented readable names, in their compiled form
// (explicit composer, changed and default ints; nulls for the parameters the callers leave default).
package controls

import androidx.compose.material3.IconButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

object Buttons {
    @JvmStatic fun iconButton(
        onClick: Function0<*>, modifier: Modifier?, enabled: Boolean, colors: Any?, content: Any?, composer: Composer, changed: Int, defaults: Int,
    ) = H.p_2.draw(composer) {
        IconButton(H.p_2.uncheckedCast(onClick), modifier ?: Modifier, defaults and 4 != 0 || enabled, content = H.p_2.uncheckedCast(H.p_2.block(content)))
    }

    @JvmStatic fun textButton(
        onClick: Function0<*>, modifier: Modifier?, enabled: Boolean, shape: Any?, colors: Any?, elevation: Any?, content: Any?,
        composer: Composer, changed: Int, defaults: Int,
    ) = H.p_2.draw(composer) {
        TextButton(H.p_2.uncheckedCast(onClick), modifier ?: Modifier, defaults and 4 != 0 || enabled, content = H.p_2.uncheckedCast(H.p_2.block(content)))
    }
}
