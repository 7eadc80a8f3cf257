// Adapter: androidx.compose.material3.ExposedDropdownMenuDefaults under a minified name (a.a: TrailingIcon,
// compiled form).
@file:OptIn(ExperimentalMaterial3Api::class)

package E

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

class i0_2 private constructor() {
    /**
     * Ignores changed, which the compiled library TrailingIcon reads for skipping.
     */
    fun a(expanded: Boolean?, modifier: Modifier?, composer: Composer, changed: Int) =
        H.p_2.draw(composer) { ExposedDropdownMenuDefaults.TrailingIcon(expanded == true, modifier ?: Modifier) }

    companion object {
        @JvmField val a = i0_2()
    }
}
