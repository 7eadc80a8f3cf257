// Adapter: androidx.compose.material3.DropdownMenuItem under a minified name, in its compiled form.
package E

import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

object o_2 {
    /**
     * Drops flag, leading and trailing, so library defaults apply instead.
     */
    @JvmStatic fun a(text: Any?, onClick: Function0<*>, modifier: Modifier, flag: Boolean, leading: Any?, trailing: Any?, composer: Composer, changed: Int) =
        H.p_2.draw(composer) {
            DropdownMenuItem(H.p_2.uncheckedCast(H.p_2.block(text)), H.p_2.uncheckedCast(onClick), modifier)
        }
}
