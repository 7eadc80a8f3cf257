// Adapter: androidx.compose.runtime.saveable.SaveableStateRegistry under a minified name (c: canBeSaved);
// of() wraps the library's registry.
package Q

import androidx.compose.runtime.saveable.SaveableStateRegistry

class j_2 private constructor(val registry: SaveableStateRegistry) : SaveableStateRegistry by registry {
    fun c(value: Any?): Boolean = registry.canBeSaved(value ?: return true)

    companion object {
        @JvmStatic fun of(registry: SaveableStateRegistry): j_2 = registry as? j_2 ?: j_2(registry)
    }
}
