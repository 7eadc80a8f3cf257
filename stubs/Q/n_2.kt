// Adapter: androidx.compose.runtime.saveable's autoSaver under a minified name.
package Q

import androidx.compose.runtime.saveable.autoSaver

object n_2 {
    @JvmField val a = autoSaver<Any?>()
}
