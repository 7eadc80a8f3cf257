// Adapter: androidx.compose.foundation.layout.PaddingValues under an invented readable name; of() wraps the
// library's.
package layout

import androidx.compose.foundation.layout.PaddingValues

interface Insets : PaddingValues {
    companion object {
        @JvmStatic fun of(padding: PaddingValues): Insets = padding as? Insets ?: Wrapped(padding)
    }

    private class Wrapped(padding: PaddingValues) : Insets, PaddingValues by padding
}
