// Adapter: androidx.compose.ui.Modifier under a minified name (f: then); of() wraps a library modifier.
package T

import androidx.compose.ui.Modifier

interface p_2 : modifier.UiModifier {
    fun f(other: Modifier): p_2 = of(then(other))

    companion object {
        @JvmStatic fun of(modifier: Modifier): p_2 = modifier as? p_2 ?: Wrapped(modifier)
    }

    private class Wrapped(val modifier: Modifier) : p_2, Modifier by modifier {
        override fun equals(other: Any?) = other is Wrapped && other.modifier == modifier

        override fun hashCode() = modifier.hashCode()
    }
}
