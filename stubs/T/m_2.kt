// Adapter: the empty Modifier (Modifier.Companion) under a minified name; a is the one value.
package T

import androidx.compose.ui.Modifier

class m_2 private constructor() : p_2, Modifier by Modifier {
    override fun then(other: Modifier): Modifier = other

    companion object {
        @JvmField val a = m_2()
    }
}
