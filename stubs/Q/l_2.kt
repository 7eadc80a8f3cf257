// Adapter: LocalSaveableStateRegistry under a minified name (a.a(value): provides value); the composer
// adapter's k() reads the local it holds.
package Q

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.ProvidedValue
import androidx.compose.runtime.saveable.LocalSaveableStateRegistry
import androidx.compose.runtime.saveable.SaveableStateRegistry

class l_2 private constructor(val local: ProvidableCompositionLocal<SaveableStateRegistry?>) {
    fun a(value: SaveableStateRegistry?): ProvidedValue<SaveableStateRegistry?> = local provides value

    companion object {
        @JvmField val a = l_2(LocalSaveableStateRegistry)
    }
}
