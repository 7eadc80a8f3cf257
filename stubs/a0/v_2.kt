// Adapter: androidx.compose.ui.graphics.Color (boxed; the packed value) under a minified name (f: its
// color space).
package a0

import androidx.compose.ui.graphics.Color

data class v_2(@JvmField val value: Long) {
    val color: Color get() = Color(value.toULong())

    companion object {
        @JvmStatic fun f(packed: Long): b0.c_2 = b0.c_2(Color(packed.toULong()).colorSpace)
    }
}
