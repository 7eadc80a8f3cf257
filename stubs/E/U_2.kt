// Adapter: androidx.compose.material3.ColorScheme under a minified name (a: primary as a packed color,
// n: background); scheme is the library's.
package E

import androidx.compose.material3.ColorScheme

class U_2(@JvmField val scheme: ColorScheme) {
    @JvmField val a: Long = scheme.primary.value.toLong()
    val n: androidx.compose.ui.graphics.Color get() = scheme.background

    override fun equals(other: Any?) = other is U_2 && other.scheme == scheme

    override fun hashCode() = scheme.hashCode()
}
